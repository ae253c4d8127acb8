// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.FakePlayer: only what this project uses (see README).
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * A player that no one plays, for mods that need a player to act on the world. It is not in the
 * level's entities nor in the player list. One per level and profile, made on first ask.
 */
public class FakePlayer extends ServerPlayer {
    private static final GameProfile DEFAULT_PROFILE =
            new GameProfile(UUID.nameUUIDFromBytes("fake_player".getBytes(StandardCharsets.UTF_8)), "[FakePlayer]");
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new WeakHashMap<>();

    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    /** The level's fake player with the default profile. */
    public static FakePlayer get(ServerLevel level) {
        return get(level, DEFAULT_PROFILE);
    }

    /** The level's fake player with this profile. */
    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }
}
