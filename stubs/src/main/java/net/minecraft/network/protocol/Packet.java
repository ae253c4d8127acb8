// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what this project uses (see README).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message to a listener of type T; nothing is sent over a network here. */
public interface Packet<T extends PacketListener> {}
