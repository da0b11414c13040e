/*
 * Builds the Garden Defense textures once, on the first call to any accessor. ensure reads vanilla
 * textures and the bundled PNGs into plain pixel arrays, passes them to GardenArtPainter, and
 * registers the finished atlas and lawn as dynamic textures. The static fields start with the
 * bundled art, and any exception puts all three back. built is set before the work begins, so a
 * failed build is never tried again.
 */
package com.example.client;

import com.example.MiniGamesArcade;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Builds the Garden Defense textures: reads the vanilla textures out of the
 * player's own resources, lets {@link GardenArtPainter} compose the atlas and
 * lawn, and registers the finished pixels as dynamic textures. Falls back to
 * the built-in art if anything goes wrong.
 */
final class GardenArt {
    private static final Identifier FALLBACK_ATLAS =
        Identifier.fromNamespaceAndPath("minigamesarcade", "textures/gui/garden_sprites.png");
    private static final Identifier FALLBACK_LAWN =
        Identifier.fromNamespaceAndPath("minigamesarcade", "textures/gui/garden_lawn.png");

    private static boolean built;
    private static Identifier atlasId = FALLBACK_ATLAS;
    private static Identifier lawnId = FALLBACK_LAWN;
    /**
     * The height of the bundled atlas; it becomes GardenArtPainter.ATLAS_H once the composed atlas
     * is registered.
     */
    private static int atlasH = 256;

    private GardenArt() {}

    static Identifier atlas() { ensure(); return atlasId; }
    static Identifier lawn() { ensure(); return lawnId; }
    static int atlasH() { ensure(); return atlasH; }
    /**
     * True when atlasH equals the painter's height, which ensure sets only after registering the
     * composed atlas.
     */
    static boolean cracks() { ensure(); return atlasH == GardenArtPainter.ATLAS_H; }

    private static GardenArtPainter.Img read(ResourceManager rm, Identifier id) {
        Optional<Resource> res = rm.getResource(id);
        // A missing resource yields null, which the painter is left to handle.
        if (res.isEmpty()) return null;
        // try-with-resources closes both the stream and the image; any read failure yields null.
        try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
            int w = img.getWidth(), h = img.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Pixels are copied row-major, so pixel (x, y) is at y*w + x.
                for (int x = 0; x < w; x++) px[y * w + x] = img.getPixel(x, y);
            }
            return new GardenArtPainter.Img(w, h, px);
        } catch (Exception e) {
            return null;
        }
    }

    private static Identifier register(String name, GardenArtPainter.Img img) {
        // Each texture is registered under minigamesarcade:dynamic/garden_<name>.
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "dynamic/garden_" + name);
        NativeImage out = new NativeImage(img.w, img.h, false);
        for (int y = 0; y < img.h; y++) {
            for (int x = 0; x < img.w; x++) out.setPixel(x, y, img.px[y * img.w + x]);
        }
        DynamicTexture tex = new DynamicTexture(() -> "Garden Defense " + name, out);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        return id;
    }

    static void ensure() {
        if (built) return;
        // Set first, so this body runs at most once even if it throws.
        built = true;
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            GardenArtPainter painter = new GardenArtPainter(
                path -> read(rm, Identifier.withDefaultNamespace("textures/" + path + ".png")),
                read(rm, FALLBACK_ATLAS));
            GardenArtPainter.Img atlas = painter.atlas();
            GardenArtPainter.Img lawn = painter.lawn(read(rm, FALLBACK_LAWN));
            atlasId = register("atlas", atlas);
            // Set after the atlas registers; if the lawn then fails, the catch restores all three
            // fields.
            atlasH = GardenArtPainter.ATLAS_H;
            lawnId = register("lawn", lawn);
            // Three misses are not reported, and only the count above three is logged.
            if (painter.missingCount > 3) {
                MiniGamesArcade.LOGGER.info(
                    "Garden Defense: {} sprite(s) fell back to built-in art (vanilla textures missing)",
                    painter.missingCount - 3);
            }
        } catch (Exception e) {
            MiniGamesArcade.LOGGER.warn("Garden Defense: could not build textures from vanilla resources, using built-in art", e);
            atlasId = FALLBACK_ATLAS;
            lawnId = FALLBACK_LAWN;
            atlasH = 256;
        }
    }
}
