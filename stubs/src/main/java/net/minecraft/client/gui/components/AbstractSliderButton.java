// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set by clicking or dragging along the track, or by
// the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int x = getX(), y = getY();
		graphics.fill(x, y, x + width, y + height, 0xFF202020);
		graphics.outline(x, y, width, height, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF808080);
		int hx = x + (int) (value * (width - 8));
		graphics.fill(hx, y, hx + 8, y + height, active ? 0xFFC0C0C0 : 0xFF606060);
		graphics.centeredText(Minecraft.getInstance().font, getMessage().getString(), x + width / 2, y + (height - 8) / 2,
				active ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		// The click sound plays on press here, from AbstractWidget.mouseClicked; Minecraft's
		// slider plays it on release instead.
		setValueFromMouse(event.x());
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dx, double dy) {
		setValueFromMouse(event.x());
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Arrows always move the value here; Minecraft's slider first needs Enter or Space before
		// arrows may change it.
		if (event.key() == GLFW.GLFW_KEY_LEFT || event.key() == GLFW.GLFW_KEY_RIGHT) {
			setValue(value + (event.key() == GLFW.GLFW_KEY_LEFT ? -1.0 : 1.0) / (width - 8));
			return true;
		}
		return false;
	}

	private void setValueFromMouse(double mouseX) {
		setValue((mouseX - (getX() + 4)) / (width - 8));
	}

	private void setValue(double v) {
		double old = value;
		value = Math.max(0.0, Math.min(1.0, v));
		if (old != value) {
			applyValue();
		}
		updateMessage();
	}
}
