// Stand-in for Minecraft's SubmitNodeCollector: draws nothing in 3D; it records each submission (text, item,
// custom geometry with its vertices) with the pose it was made under, so a test can read what a renderer drew.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeCollector {
	private final List<Submission> submitted = new ArrayList<>();
	/** The block whose renderer is submitting now; the stand-in's poses start at that block's corner. */
	private BlockPos at = new BlockPos(0, 0, 0);

	public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
			Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
		submitted.add(new Text(at, new Matrix4f(poseStack.last().pose()), x, y, text.text(), color, outlineColor, light));
	}

	/** Runs the renderer at once against a consumer that keeps the vertices. */
	public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
		Geometry g = new Geometry(at, new Matrix4f(poseStack.last().pose()), type, new ArrayList<>());
		renderer.render(poseStack.last(), new VertexConsumer() {
			private Vertex last;

			@Override
			public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
				last = new Vertex(pose.pose().transformPosition(new Vector3f(x, y, z)));
				g.vertices().add(last);
				return this;
			}

			@Override
			public VertexConsumer setColor(int argb) {
				last.color = argb;
				return this;
			}

			@Override
			public VertexConsumer setUv(float u, float v) {
				last.u = u;
				last.v = v;
				return this;
			}

			@Override
			public VertexConsumer setLight(int light) {
				last.light = light;
				return this;
			}
		});
		submitted.add(g);
	}

	/** Called by ItemStackRenderState.submit. */
	public void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext context, int light) {
		submitted.add(new Item(at, new Matrix4f(poseStack.last().pose()), stack, context, light));
	}

	/** What was submitted since the last {@link #clear}, in order. */
	public List<Submission> submitted() {
		return submitted;
	}

	public void clear() {
		submitted.clear();
	}

	public void setBlock(BlockPos pos) {
		at = pos;
	}

	@FunctionalInterface
	public interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer consumer);
	}

	/** One submission; {@code block} is the block whose renderer made it, {@code pose} the transform (block space). */
	public sealed interface Submission permits Text, Geometry, Item {
		BlockPos block();

		Matrix4f pose();
	}

	public record Text(BlockPos block, Matrix4f pose, float x, float y, String text, int color, int outlineColor,
			int light) implements Submission {
	}

	public record Geometry(BlockPos block, Matrix4f pose, RenderType renderType, List<Vertex> vertices)
			implements Submission {
	}

	public record Item(BlockPos block, Matrix4f pose, ItemStack stack, ItemDisplayContext context, int light)
			implements Submission {
	}

	/** A vertex in block space (already through its pose). */
	public static final class Vertex {
		public final Vector3f pos;
		public int color;
		public float u;
		public float v;
		public int light;

		Vertex(Vector3f pos) {
			this.pos = pos;
		}
	}
}
