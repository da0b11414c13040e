package com.example.entity;

/** Marks a block that a {@link SeatEntity} may stay on while occupied. */
public interface SeatProvider {}
