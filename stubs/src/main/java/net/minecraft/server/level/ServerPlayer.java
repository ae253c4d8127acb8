// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what this project uses (see README).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A player on the server: its connection (which keeps what is sent to it), how it acts on the
 * world, its advancement progress, and the system messages it got.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public ServerPlayerGameMode gameMode;
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final List<Component> systemMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Shows the player a message (on the action bar when overlay is true); kept in {@link #getSystemMessages()}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        systemMessages.add(message);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** The system messages the player got, oldest first. */
    public List<Component> getSystemMessages() {
        return systemMessages;
    }
}
