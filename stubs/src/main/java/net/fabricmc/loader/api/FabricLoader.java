// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only what this project uses (see README).
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The loader as plain state a host sets: the config folder, the side, and the loaded mods.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path configDir = Paths.get("config");
    private EnvType environmentType = EnvType.SERVER;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public void setEnvironmentType(EnvType environmentType) {
        this.environmentType = environmentType;
    }

    /** Adds (or replaces) a loaded mod under its id. */
    public void addMod(ModContainer mod) {
        mods.put(mod.getId(), mod);
    }

    /** Forgets a loaded mod. */
    public void removeMod(String id) {
        mods.remove(id);
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
