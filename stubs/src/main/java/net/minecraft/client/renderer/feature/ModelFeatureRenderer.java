// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling-overlay type (block breaking is not drawn).
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
	private ModelFeatureRenderer() {}

	/** The block-breaking overlay of a block being mined; the stand-in never passes one. */
	public record CrumblingOverlay() {
	}
}
