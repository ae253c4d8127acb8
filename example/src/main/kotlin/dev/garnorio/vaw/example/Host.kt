package dev.garnorio.vaw.example

import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.api.EnvType
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.server.Bootstrap
import net.minecraft.server.MinecraftServer

/**
 * What Fabric and the game server do, on the stand-ins: start the mods found on the classpath,
 * load the data and a world, tick it, and tell what changed.
 */
object Host {
    /** Runs [world] for [ticks] ticks and prints (and returns) what changed. */
    @JvmStatic
    fun run(world: String, ticks: Int, out: PrintStream): List<String> {
        // A single-player game: the game's registries, then the client starts the mods, then its
        // integrated server.
        Bootstrap.bootStrap()
        val loader = FabricLoader.getInstance()
        // As Fabric's is under the game folder: the mods write their config files there on the first run.
        loader.configDir = Files.createDirectories(Path.of("config"))
        loader.environmentType = EnvType.CLIENT
        Mods.start()

        val server = MinecraftServer()
        val level = HostLevel(server)
        server.reloadResources()
        val (from, to) = WorldFile.load(level, Path.of(world))
        level.loadChunks(from, to)
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server)
        val before = Snapshot(level, from, to)

        repeat(ticks) { server.tickServer() }

        val changes = before.changes(Snapshot(level, from, to)) + Snapshot.events(server)
        changes.forEach(out::println)
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server)
        return changes
    }
}
