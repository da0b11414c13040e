// Stand-in for Blaze3D's RenderPipeline: names how a draw is blended; the stand-in's GUI blends every draw alike.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
