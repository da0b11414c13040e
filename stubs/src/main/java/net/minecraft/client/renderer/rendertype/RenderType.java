// Stand-in for Minecraft's RenderType: names how geometry is drawn and from which texture; the stand-in draws none.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
