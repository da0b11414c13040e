// Stand-in for Minecraft's KeyMapping: a named binding to a key or mouse button, held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	private static final List<KeyMapping> ALL = new ArrayList<>();

	private final String name;
	private InputConstants.Key key;
	private final Category category;
	private boolean down;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
		this.name = name;
		this.key = type.getOrCreate(keyCode);
		this.category = category;
		ALL.add(this);
	}

	public boolean isDown() {
		return down;
	}

	/** True once for each press since the last call. */
	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public boolean matches(KeyEvent event) {
		return key.type() == InputConstants.Type.KEYSYM && key.value() == event.key()
				&& key.value() != InputConstants.UNKNOWN.value();
	}

	/** A press (counts a click) or release of {@code key} reaches every mapping bound to it. */
	public static void set(InputConstants.Key key, boolean down) {
		for (KeyMapping m : ALL) {
			if (m.key.equals(key)) {
				if (down) {
					m.clickCount++;
				}
				m.down = down;
			}
		}
	}

	/** What the controls screen does: binds the mapping of that name to another key. */
	public static void rebind(String name, InputConstants.Key key) {
		for (KeyMapping m : ALL) {
			if (m.name.equals(name)) {
				m.key = key;
			}
		}
	}

	public static void releaseAll() {
		for (KeyMapping m : ALL) {
			m.down = false;
		}
	}

	/** A group of key mappings on the controls screen. */
	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
