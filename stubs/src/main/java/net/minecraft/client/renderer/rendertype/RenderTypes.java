// Stand-in for Minecraft's RenderTypes: the render types the mod asks for.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private RenderTypes() {}

	/** Full-bright textured quads, as text glyphs are drawn. */
	public static RenderType text(Identifier texture) {
		return new RenderType("text", texture);
	}
}
