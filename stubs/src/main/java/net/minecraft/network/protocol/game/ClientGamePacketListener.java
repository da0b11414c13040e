// Stand-in for Minecraft's ClientGamePacketListener: marks packets for the client; the client level applies them.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
