// Stand-in for Minecraft's TagParser: reads SNBT (compounds, lists, int arrays, quoted and bare strings, numbers with
// b/s/l/f/d suffixes, true/false) into a CompoundTag of plain values.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TagParser {
	private final String s;
	private int i;

	private TagParser(String s) {
		this.s = s;
	}

	/** The whole text must be one compound. */
	public static CompoundTag parseCompoundFully(String text) {
		TagParser p = new TagParser(text);
		p.skip();
		if (!p.peek('{')) {
			throw p.fail("Expected '{'");
		}
		Object v = p.value();
		p.skip();
		if (p.i < p.s.length()) {
			throw p.fail("Trailing data");
		}
		return CompoundTag.fromTree((Map<?, ?>) v);
	}

	private IllegalArgumentException fail(String message) {
		return new IllegalArgumentException(message + " at " + i + ": " + s);
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private boolean peek(char c) {
		skip();
		return i < s.length() && s.charAt(i) == c;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw fail("Expected '" + c + "'");
		}
		i++;
	}

	private Object value() {
		skip();
		if (peek('{')) {
			i++;
			Map<String, Object> map = new LinkedHashMap<>();
			while (!peek('}')) {
				String key = peek('"') || peek('\'') ? quoted() : bare("_-.+");
				expect(':');
				map.put(key, value());
				if (!peek(',')) {
					break;
				}
				i++;
			}
			expect('}');
			return map;
		}
		if (peek('[')) {
			i++;
			boolean ints = s.startsWith("I;", i);
			if (ints || s.startsWith("B;", i) || s.startsWith("L;", i)) {
				i += 2;
			}
			List<Object> list = new ArrayList<>();
			while (!peek(']')) {
				list.add(value());
				if (!peek(',')) {
					break;
				}
				i++;
			}
			expect(']');
			// Arrays marked B; and L; come back here as plain lists of Byte and Long values, while
			// Minecraft's parser makes byte-array and long-array tags of them; only I; arrays
			// become an int[].
			return ints ? list.stream().mapToInt(o -> ((Number) o).intValue()).toArray() : list;
		}
		if (peek('"') || peek('\'')) {
			return quoted();
		}
		return scalar(bare("_-.+:"));
	}

	private String quoted() {
		char q = s.charAt(i++);
		StringBuilder b = new StringBuilder();
		while (i < s.length() && s.charAt(i) != q) {
			char c = s.charAt(i++);
			if (c == '\\' && i < s.length()) {
				c = s.charAt(i++);
			}
			b.append(c);
		}
		if (i >= s.length()) {
			throw fail("Unclosed string");
		}
		i++;
		return b.toString();
	}

	/** Letters, digits and the {@code extra} characters. */
	private String bare(String extra) {
		skip();
		int start = i;
		while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || extra.indexOf(s.charAt(i)) >= 0)) {
			i++;
		}
		if (start == i) {
			throw fail("Expected a value");
		}
		return s.substring(start, i);
	}

	/** A bare word: a boolean, a number with an optional type suffix, or else a string. */
	private static Object scalar(String w) {
		// True and false stay Boolean values in this stub, where Minecraft's parser stores them as
		// the bytes 1 and 0.
		if (w.equals("true") || w.equals("false")) {
			return Boolean.parseBoolean(w);
		}
		char last = Character.toLowerCase(w.charAt(w.length() - 1));
		String n = "bslfd".indexOf(last) >= 0 ? w.substring(0, w.length() - 1) : w;
		try {
			return switch (last) {
				case 'b' -> Byte.parseByte(n);
				case 's' -> Short.parseShort(n);
				case 'l' -> Long.parseLong(n);
				case 'f' -> Float.parseFloat(n);
				case 'd' -> Double.parseDouble(n);
				default -> n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : Integer.parseInt(n);
			};
		} catch (NumberFormatException e) {
			return w;
		}
	}
}
