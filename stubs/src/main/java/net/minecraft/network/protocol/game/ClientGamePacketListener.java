// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: only what this project uses (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client side of the game protocol. */
public interface ClientGamePacketListener extends PacketListener {}
