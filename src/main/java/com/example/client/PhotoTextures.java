package com.example.client;

import com.example.arcade.PhotoFrames;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Dynamic textures for photo prints, keyed by a slot name. Each slot is only
 * re-uploaded when its bytes change.
 */
public final class PhotoTextures {
    private PhotoTextures() {}

    private static final int N = PhotoFrames.SIZE;
    /**
     * Slots are never removed. Each distinct name keeps its own registered texture.
     */
    private static final Map<String, Slot> SLOTS = new HashMap<>();

    private static final class Slot {
        final Identifier id;
        final DynamicTexture texture;
        byte[] shown;

        Slot(Identifier id, DynamicTexture texture) {
            this.id = id;
            this.texture = texture;
        }
    }

    /** The slot's texture id, (re)uploaded to show {@code px}. */
    public static Identifier texture(String slot, byte[] px) {
        Slot s = SLOTS.get(slot);
        if (s == null) {
            Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "dynamic/photo_" + slot);
            DynamicTexture tex = new DynamicTexture(() -> "Photo booth " + slot, new NativeImage(N, N, false));
            Minecraft.getInstance().getTextureManager().register(id, tex);
            s = new Slot(id, tex);
            SLOTS.put(slot, s);
        }
        // Compares array references, not contents. Editing the same array in place does not
        // re-upload, but passing a new array always does.
        if (s.shown != px) {
            NativeImage img = s.texture.getPixels();
            if (img != null) {
                for (int y = 0; y < N; y++)
                    for (int x = 0; x < N; x++)
                        img.setPixel(x, y, PhotoFrames.argb(px[y * N + x]));
                s.texture.upload();
            }
            s.shown = px;
        }
        return s.id;
    }

    /** Draw {@code px} (if a full N x N image) into the GUI, stretched to {@code size}. */
    public static void draw(GuiGraphicsExtractor g, String slot, byte[] px, int x, int y, int size) {
        if (px == null || px.length != N * N) return;
        // The full N x N texture is stretched to size x size.
        g.blit(RenderPipelines.GUI_TEXTURED, texture(slot, px), x, y, 0, 0, size, size, N, N, N, N, 0xFFFFFFFF);
    }
}
