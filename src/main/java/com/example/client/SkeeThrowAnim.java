package com.example.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Client side of the skee-ball throw animation: remembers a two-phase arm timeline per
 * shooter and poses the player's arms from it.
 *
 *   phase 1 (winding up before the shot): eased windup to {@link #WIND_BACK} rad
 *   plus a gentle sway, held until the shot (or a 22 s failsafe);
 *   phase 2 (the actual shot): swing to {@link #FOLLOW} rad, hold, then settle back.
 */
public final class SkeeThrowAnim {
    private static final float WIND_BACK = 1.15f; // ≈ 66° pulled back
    private static final float FOLLOW = -1.3f;    // ≈ 75° lifted forward, launch follow-through
    private static final float WIND_S = 0.45f;    // windup duration
    private static final float SWING_S = 0.20f;   // from the held windup up through the launch
    private static final float HOLD_S = 0.20f;    // lingering at the lifted follow-through
    private static final float SETTLE_S = 0.40f;  // easing back down to natural

    /** phase: 1 = winding up, 2 = releasing; fromBack = captured windup angle. */
    private record Anim(int phase, long startMs, float fromBack) {}

    /**
     * Keyed by entity id; entries leave when set() gets another phase, when apply() finds the
     * timeline over, or on clear().
     */
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    private SkeeThrowAnim() {}

    public static void set(int entityId, int phase) {
        long now = System.currentTimeMillis();
        Anim old = ANIMS.get(entityId);
        if (phase == 1) {
            ANIMS.put(entityId, new Anim(1, now, 0f));
        } else if (phase == 2) {
            // A shot starts from wherever the windup had reached, so an early release does not
            // snap; with no running windup it assumes the full WIND_BACK.
            float from = old != null && old.phase() == 1 ? windAngle(now - old.startMs()) : WIND_BACK;
            ANIMS.put(entityId, new Anim(2, now, from));
        } else {
            // Any phase other than 1 or 2 drops the animation at once.
            ANIMS.remove(entityId);
        }
    }

    public static void clear() {
        ANIMS.clear();
    }

    private static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Cubic ease-out, input clamped to 0 … 1.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static float easeInOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Smoothstep, input clamped to 0 … 1.
        return t * t * (3f - 2f * t);
    }

    private static float windAngle(long ms) {
        float t = ms / 1000f;
        // Once the windup completes, adds a ±0.06 rad sway.
        float sway = t > WIND_S ? 0.06f * (float) Math.sin((t - WIND_S) * 5f) : 0f;
        return WIND_BACK * easeInOut(t / WIND_S) + sway;
    }

    /** {armAngle, weight} for the phase timeline, or null when the animation is over. */
    private static float[] pose(Anim anim, long now) {
        long ms = now - anim.startMs();
        if (anim.phase() == 1) {
            if (ms > 22_000) return null; // failsafe: the throw never came
            // Weight ramps in over 0.15 s, so the arm blends from its vanilla pose into the
            // windup.
            return new float[]{windAngle(ms), easeInOut(ms / 1000f / 0.15f)};
        }
        float t = ms / 1000f;
        if (t < SWING_S) {
            return new float[]{anim.fromBack() + (FOLLOW - anim.fromBack()) * easeOut(t / SWING_S), 1f};
        }
        if (t < SWING_S + HOLD_S) return new float[]{FOLLOW, 1f};
        if (t < SWING_S + HOLD_S + SETTLE_S) {
            float u = easeInOut((t - SWING_S - HOLD_S) / SETTLE_S);
            // Angle and weight both ease to 0, handing the arm back to the vanilla pose without a
            // jump.
            return new float[]{FOLLOW * (1f - u), 1f - u};
        }
        // Phase 2 lasts SWING_S + HOLD_S + SETTLE_S = 0.8 s in total.
        return null;
    }

    /** Poses the throwing arm and the off-arm of an avatar that has a running animation. */
    public static void apply(AvatarRenderState state, HumanoidModel<?> model) {
        if (ANIMS.isEmpty()) return; // the common path: nothing animating
        Anim anim = ANIMS.get(state.id);
        if (anim == null) return;
        long now = System.currentTimeMillis();
        float[] poseValues = pose(anim, now);
        if (poseValues == null) {
            ANIMS.remove(state.id);
            return;
        }
        // Anything but LEFT is treated as right-handed.
        boolean right = state.mainArm != HumanoidArm.LEFT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        ModelPart other = right ? model.leftArm : model.rightArm;
        float side = right ? 1f : -1f;
        float weight = poseValues[1];
        float angle = poseValues[0];

        arm.xRot = lerp(arm.xRot, angle, weight);              // overrides the vanilla arm control
        arm.yRot = lerp(arm.yRot, 0f, weight);
        arm.zRot = lerp(arm.zRot, side * 0.12f, weight);
        other.xRot = lerp(other.xRot, -angle * 0.35f, weight); // like a real throw, the off-arm swings back
        other.zRot = lerp(other.zRot, -side * 0.18f, weight);
    }

    private static float lerp(float start, float end, float t) {
        return start + (end - start) * t;
    }
}
