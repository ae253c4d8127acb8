// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEventPacket: only what this project uses (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;

/** A block event (such as a chest lid moving) for clients. */
public record ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) implements Packet<ClientGamePacketListener> {}
