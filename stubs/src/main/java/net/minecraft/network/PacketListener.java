// Stand-in for Minecraft's net.minecraft.network.PacketListener: only what this project uses (see README).
package net.minecraft.network;

/** The receiving side of packets. */
public interface PacketListener {}
