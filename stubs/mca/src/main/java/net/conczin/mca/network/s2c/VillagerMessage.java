// Stand-in for MCA's net.conczin.mca.network.s2c.VillagerMessage: only what this project uses (see README).
package net.conczin.mca.network.s2c;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** A line a villager says, sent to a player. */
public record VillagerMessage(Component message, UUID uuid) implements Packet<ClientGamePacketListener> {
}
