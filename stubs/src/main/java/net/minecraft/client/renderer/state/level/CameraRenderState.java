// Stand-in for Minecraft's CameraRenderState: the camera of the frame being drawn (nothing in it is read).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
