// Stand-in for MCA's net.conczin.mca.network.NetworkHandler: only what this project uses (see README).
package net.conczin.mca.network;

import net.conczin.mca.network.s2c.VillagerMessage;
import net.minecraft.server.level.ServerPlayer;

/** Sends MCA's messages; here they go to the player's connection, which keeps them. */
public final class NetworkHandler {
    private NetworkHandler() {
    }

    public static void sendToPlayer(VillagerMessage message, ServerPlayer player) {
        player.connection.send(message);
    }
}
