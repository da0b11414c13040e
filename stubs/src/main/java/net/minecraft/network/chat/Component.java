// Stand-in for Minecraft's Component: chat text; a translatable one shows its key and arguments (no language loaded).
package net.minecraft.network.chat;

public interface Component {
	String getString();

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(key, args);
	}
}
