/*
 * Connects the sound tuner item to client-side behaviour. register first recomputes
 * ArcadeSoundSettings, then hooks its tick onto the end of every client tick. It then installs the
 * ClientHooks implementation in the static SoundTunerItem.client field. The hooks open the
 * settings screen, step a machine's volume with an overlay message and a preview chime, show a
 * usage hint, or record that a machine was used.
 */
package com.example.client;

import com.example.item.SoundTunerItem;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public final class SoundTunerClient {
    private SoundTunerClient() {}

    public static void register() {
        ArcadeSoundSettings.recompute();
        ClientTickEvents.END_CLIENT_TICK.register(ArcadeSoundSettings::tick);
        SoundTunerItem.client = new SoundTunerItem.ClientHooks() {
            @Override
            public void openSettings() {
                Minecraft mc = Minecraft.getInstance();
                // setScreen is queued through execute, so it runs as a client task rather than
                // inside the caller.
                mc.execute(() -> mc.gui.setScreen(new SoundTunerScreen()));
            }

            @Override
            public void cycleMachine(BlockPos primary) {
                Minecraft mc = Minecraft.getInstance();
                // cycle returns the new step, used as an index into LEVEL_PERCENT.
                int step = ArcadeSoundSettings.cycle(primary);
                int pct = ArcadeSoundSettings.LEVEL_PERCENT[step];
                // Without a player the message is skipped but the preview chime still plays.
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(pct == 0
                        ? Component.translatable("minigamesarcade.tuner.machine_muted").withStyle(ChatFormatting.GRAY)
                        : Component.translatable("minigamesarcade.tuner.machine_volume", pct).withStyle(ChatFormatting.AQUA));
                }
                // Preview the new per-machine level with a little bell blip.
                float vol = pct == 0 ? 0.15f : 0.2f + 0.5f * pct / 100f;
                // For example, 50 % plays at pitch 1.25 and volume 0.45, while muted plays at
                // pitch 0.6 and volume 0.15.
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(),
                    pct == 0 ? 0.6f : 1f + pct / 200f, vol));
            }

            @Override
            public void hint() {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(Component.translatable("minigamesarcade.tuner.hint").withStyle(ChatFormatting.AQUA));
                }
            }

            @Override
            public void usedMachine(BlockPos primary) {
                ArcadeSoundSettings.noteMachine(primary);
            }
        };
    }
}
