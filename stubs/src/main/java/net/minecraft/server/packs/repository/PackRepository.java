// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: only what this project uses (see README).
package net.minecraft.server.packs.repository;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.packs.PathPackResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The data packs a server uses: every classpath root that holds a {@code data} folder, then the enabled built-in packs. */
public class PackRepository {
    /** The packs in order, lowest first: the mods' own data, then each built-in pack of a loaded mod that starts enabled. */
    public List<PathPackResources> openAllSelected() {
        List<PathPackResources> packs = new ArrayList<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier reload
                    }
                }
                packs.add(new PathPackResources(url.toString(), Path.of(uri).getParent()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (ResourceLoader.BuiltinPack pack : ResourceLoader.getBuiltinPacks()) {
            if (pack.activationType() != PackActivationType.DEFAULT_ENABLED || !FabricLoader.getInstance().isModLoaded(pack.container().getId())) continue;
            pack.container().findPath("resourcepacks/" + pack.id().getPath())
                    .ifPresent(root -> packs.add(new PathPackResources(pack.id().toString(), root)));
        }
        return packs;
    }
}
