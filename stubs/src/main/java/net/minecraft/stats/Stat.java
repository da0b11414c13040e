// Stand-in for Minecraft's Stat: one statistic (a value of a stat type) and how it is shown.
package net.minecraft.stats;

public final class Stat<T> {
	private final T value;
	private final StatFormatter formatter;

	Stat(T value, StatFormatter formatter) {
		this.value = value;
		this.formatter = formatter;
	}

	public T getValue() {
		return value;
	}

	public String format(int amount) {
		return formatter.format(amount);
	}

	@Override
	public String toString() {
		return "Stat{" + value + "}";
	}
}
