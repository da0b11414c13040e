package com.example.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The paint job of an arcade cabinet; each has a skin item and a music track. */
public enum CabinetSkin implements StringRepresentable {
	CLASSIC, NEON, CREEPER, RUBY, GOLD;

	@Override
	public String getSerializedName() {
		return this.name().toLowerCase(Locale.ROOT);
	}
}
