package dev.garnorio.vaw

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts the core once per test JVM as Fabric would: the `vaw` mod loaded from the built classes,
 * a fresh config folder, then [VillagersAtWork.onInitialize] (which registers global state once).
 */
object Started {
    val configDir: Path by lazy {
        val dir = Files.createTempDirectory("vaw-config")
        FabricLoader.getInstance().configDir = dir
        val root = Path.of(VillagersAtWork::class.java.protectionDomain.codeSource.location.toURI())
        FabricLoader.getInstance().addMod(ModContainer("vaw", root))
        VillagersAtWork.onInitialize()
        dir
    }
}
