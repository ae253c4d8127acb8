// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: only what this project uses (see README).
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** A loaded mod: its id and the root folder its files are read from. */
public class ModContainer {
    private final String id;
    private final Path root;

    public ModContainer(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    public Path getRoot() {
        return root;
    }

    /** The file at this path inside the mod, if it exists. */
    public Optional<Path> findPath(String file) {
        Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
