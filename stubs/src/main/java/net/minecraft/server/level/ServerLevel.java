// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what this project uses (see README).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A level on the server: the plain Level, plus its server, its points of interest and its chunk
 * source. A new ServerLevel adds itself to its server. {@link #tick()} advances it by one tick.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final PoiManager poiManager = makePoiManager();
    private final ServerChunkCache chunkSource;
    private final DebugSynchronizers debugSynchronizers = new DebugSynchronizers();
    /** The entities added through {@link #addFreshEntity} that have not been reported as unloaded yet. */
    private final Set<Entity> loaded = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The server's overworld. */
    public ServerLevel(MinecraftServer server) {
        super();
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        server.addLevel(this);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** Its points of interest; a host that calls the hooks mods inject there (mixins are not applied) gives its own. */
    protected PoiManager makePoiManager() {
        return new PoiManager(this);
    }

    /** Puts the block, and as the game does keeps the POIs in step: one of another type, or none, replaces the old one. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        poiManager.updateFor(pos, state);
        return true;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** What a debug client is told about; nothing is sent in the stand-in. */
    public DebugSynchronizers debugSynchronizers() {
        return debugSynchronizers;
    }

    /** Adds the entity and fires ServerEntityEvents.ENTITY_LOAD for it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (loaded.add(entity)) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Adds the entity and everything riding it. */
    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        return new ArrayList<>(getEntities(EntityTypeTest.forClass(ServerPlayer.class), player -> true));
    }

    /**
     * Would tell clients watching the entity about an event (hearts, smoke); no client watches in
     * the stand-in, so nothing happens.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /**
     * Would show particles to the players in this level; returns how many players that is (no
     * particles are made).
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return players().size();
    }

    /**
     * One tick: the level's clock advances and every entity in it ticks; then each entity that
     * has been removed is reported with ServerEntityEvents.ENTITY_UNLOAD.
     */
    public void tick() {
        tickTime();
        for (Entity entity : getEntities(EntityTypeTest.forClass(Entity.class), e -> true)) {
            if (!entity.isRemoved()) entity.tick();
        }
        List<Entity> gone = new ArrayList<>();
        for (Entity entity : loaded) {
            if (entity.isRemoved()) gone.add(entity);
        }
        for (Entity entity : gone) {
            loaded.remove(entity);
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    /** Debug state sent to debug clients; the stand-in sends nothing. */
    public static class DebugSynchronizers {
        /** Would resend a point of interest's state. */
        public void updatePoi(BlockPos pos) {
        }
    }
}
