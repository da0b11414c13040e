// Stand-in for Minecraft's EditBox: a one-line text field; typing appends, Backspace deletes the last character.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Typing only appends at the end and Backspace only drops the last code point; the game's EditBox
 * edits at a movable cursor with a selection and handles arrow, Home, End, Delete and clipboard
 * keys, all of which this stub ignores.
 */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private @Nullable Component hint;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		setValue(value);
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		int cp = event.codepoint();
		if (!isFocused() || !active || Character.isISOControl(cp) || cp == '§') {
			return false;
		}
		String c = new String(Character.toChars(cp));
		if (value.length() + c.length() <= maxLength) {
			value += c;
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!isFocused() || !active) {
			return false;
		}
		if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
			value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
			return true;
		}
		return event.key() == GLFW.GLFW_KEY_BACKSPACE;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int x = getX(), y = getY();
		graphics.fill(x, y, x + width, y + height, 0xFF000000);
		graphics.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		int ty = y + (height - 8) / 2;
		if (value.isEmpty() && !isFocused() && hint != null) {
			graphics.text(font, hint.getString(), x + 4, ty, 0xFF808080, true);
		} else {
			String shown = value + (isFocused() && System.currentTimeMillis() / 300 % 2 == 0 ? "_" : "");
			graphics.text(font, shown, x + 4, ty, active ? 0xFFE0E0E0 : 0xFF707070, true);
		}
	}
}
