// Stand-in for Minecraft's MutableComponent: a literal text or a translation key with its arguments, a style and
// appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jspecify.annotations.Nullable;

public final class MutableComponent implements Component {
	private final @Nullable String text;
	private final @Nullable String key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;
	private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

	MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting f : formats) {
			style = style.applyFormat(f);
		}
		return this;
	}

	public MutableComponent withStyle(UnaryOperator<Style> change) {
		style = change.apply(style);
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	@Override
	public MutableComponent copy() {
		MutableComponent c = new MutableComponent(text, key, args);
		c.style = style;
		c.siblings.addAll(siblings);
		return c;
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			sb.append(text);
		} else if (Language.getInstance().has(key)) {
			// %s and %n$s take the arguments in turn or by number; %% is a percent sign.
			Matcher m = ARG.matcher(Language.getInstance().getOrDefault(key));
			int next = 0;
			while (m.find()) {
				if (m.group(2).equals("%")) {
					m.appendReplacement(sb, "%");
					continue;
				}
				int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
				m.appendReplacement(sb, Matcher.quoteReplacement(i < args.length ? argString(args[i]) : ""));
			}
			m.appendTail(sb);
		} else {
			// A key with no translation shows here as the key followed by each argument after a
			// space, while Minecraft shows just the key and leaves the arguments out.
			sb.append(key);
			for (Object a : args) {
				sb.append(' ').append(argString(a));
			}
		}
		for (Component s : siblings) {
			sb.append(s.getString());
		}
		return sb.toString();
	}

	private static String argString(Object a) {
		return a instanceof Component c ? c.getString() : String.valueOf(a);
	}

	@Override
	public String toString() {
		return getString();
	}
}
