// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: only what this project uses (see README).
package net.minecraft.server.packs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/** A pack whose files lie in a folder (or a jar's folder): {@code <root>/data/<namespace>/<path>}. */
public class PathPackResources {
    private final String packId;
    private final Path root;

    public PathPackResources(String packId, Path root) {
        this.packId = packId;
        this.root = root;
    }

    public String packId() {
        return packId;
    }

    /** Hands every file under {@code data/<any namespace>/<path>} to {@code output}, by its id {@code namespace:path/...}. */
    public void listResources(String path, BiConsumer<Identifier, IoSupplier<InputStream>> output) {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.sorted().toList()) {
                Path folder = namespace.resolve(path);
                if (!Files.isDirectory(folder)) continue;
                List<Path> files;
                try (Stream<Path> walk = Files.walk(folder)) {
                    files = walk.filter(Files::isRegularFile).sorted().toList();
                }
                String ns = namespace.getFileName().toString().replace("/", "");
                for (Path file : files) {
                    String relative = namespace.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                    output.accept(Identifier.fromNamespaceAndPath(ns, relative), () -> Files.newInputStream(file));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
