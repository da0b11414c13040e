/*
 * Writes and reads big-endian bytes, shorts and ints at a single cursor, growing the array by
 * doubling when a write would overrun. An instance is either written to and then copied out by
 * bytes(), or wrapped around received data and read from the start.
 */
package com.example.duel;

import java.util.Arrays;

/** Growable little byte buffer with explicit sequential reads/writes — snapshot codec. */
public final class DuelBuf {

	private byte[] data;
	private int pos;

	public DuelBuf() { data = new byte[256]; }
	public DuelBuf(byte[] data) { this.data = data; }

	private void ensure(int n) {
		if (pos + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, pos + n));
	}

	public DuelBuf b(int v) { ensure(1); data[pos++] = (byte) v; return this; }
	public DuelBuf s(int v) { ensure(2); data[pos++] = (byte) (v >> 8); data[pos++] = (byte) v; return this; }
	public DuelBuf i(int v) {
		ensure(4);
		data[pos++] = (byte) (v >> 24); data[pos++] = (byte) (v >> 16);
		data[pos++] = (byte) (v >> 8);  data[pos++] = (byte) v;
		return this;
	}

	public byte[] bytes() { return Arrays.copyOf(data, pos); }

	public boolean more() { return pos < data.length; }
	/**
	 * Reading past the end yields 0 instead of throwing.
	 */
	public int rb() { return pos < data.length ? (data[pos++] & 0xFF) : 0; }
	/**
	 * The cast sign-extends, so 0xFFFF reads back as -1.
	 */
	public int rs() { return (short) ((rb() << 8) | rb()); }
	public int ri() { return (rb() << 24) | (rb() << 16) | (rb() << 8) | rb(); }
}
