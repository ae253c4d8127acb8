// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what this project uses (see README).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

/** A player's connection. Nothing goes over a network: sent packets are kept in a list. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet<?>> getSentPackets() {
        return sent;
    }
}
