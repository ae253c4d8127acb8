// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what this project uses (see README).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

/**
 * A plain server: its levels, its players, the advancements, loot tables and recipes of the
 * current data, a tick counter and a queue of tasks. A host advances it with {@link #tickServer()}.
 */
public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final PackRepository packRepository = new PackRepository();
    private ResourceManager resourceManager = new MultiPackResourceManager(List.of());
    private RecipeManager recipes = new RecipeManager();
    /** The data-driven registry the jobs read: the enchantments of the current data. */
    private Registry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
    private final RegistryAccess registryAccess = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return key.equals(Registries.ENCHANTMENT) ? Optional.of((Registry<T>) enchantments) : RegistryAccess.super.lookup(key);
        }
    };
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private GameProfile singleplayerProfile;
    private int tickCount;

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    /** The built-in registries, and those of the current data. */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The recipes of the current data; every level of the server is given them. */
    public RecipeManager getRecipeManager() {
        return recipes;
    }

    /** The files of the packs of the last {@link #reloadResources()}. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Loads the data of the selected packs as the game does at start and on /reload: loads the
     * enchantments, binds the registries' tags, loads the advancements, the loot tables and the recipes (which every level
     * is given), then runs every server data reload listener in registration order.
     */
    public void reloadResources() {
        // The game's registries are full before data loads; the stand-in's fill as their classes load.
        List<Object> bootstrap = List.of(Items.AIR, EntityType.VILLAGER, DamageTypes.REGISTRY);
        resourceManager = new MultiPackResourceManager(packRepository.openAllSelected());
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.registries());
        if (!registries.contains(DamageTypes.REGISTRY)) registries.add(DamageTypes.REGISTRY);
        enchantments = Enchantment.load(resourceManager);
        registries.add(enchantments);
        for (Registry<?> registry : registries) TagLoader.load(resourceManager, registry);
        advancements.reload(resourceManager);
        reloadableRegistries.reload(resourceManager);
        recipes = RecipeManager.load(resourceManager);
        for (ServerLevel level : levels) level.setRecipeManager(recipes);
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(resourceManager);
        for (PreparableReloadListener listener : ResourceLoader.get(PackType.SERVER_DATA).getReloadListeners().values()) {
            listener.reload(state);
        }
    }

    /** The host of a single-player world, or null on a dedicated server. */
    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public void setSingleplayerProfile(GameProfile singleplayerProfile) {
        this.singleplayerProfile = singleplayerProfile;
    }

    // ---- levels

    /** Adds a level to the server (a new ServerLevel adds itself), with the server's recipes. */
    public void addLevel(ServerLevel level) {
        if (levels.contains(level)) return;
        levels.add(level);
        level.setRecipeManager(recipes);
    }

    public List<ServerLevel> getAllLevels() {
        return levels;
    }

    /** The level with that dimension key, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        for (ServerLevel level : levels) {
            if (level.dimension().equals(dimension)) return level;
        }
        return null;
    }

    // ---- tasks and ticks

    /** Queues the task; it runs at the start of the next server tick (or at {@link #runAllTasks()}). */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks, including any they queue. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /**
     * One server tick: the counter goes up, queued tasks run, each level ticks and then fires
     * END_LEVEL_TICK, and END_SERVER_TICK fires last.
     */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : List.copyOf(levels)) {
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
