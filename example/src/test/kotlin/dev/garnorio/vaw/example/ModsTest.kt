/*
 * Checks that two mods whose fabric.mod.json files each suggest the other both get loaded by
 * Mods.start. Each manifest goes in its own temporary directory, the thread's context class loader
 * points at those directories only during the start call, and FabricLoader is then asked for both
 * ids.
 */
package dev.garnorio.vaw.example

import java.net.URLClassLoader
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModsTest {
    @Test
    fun `two mods that suggest each other both start`() {
        val roots = listOf("a" to "b", "b" to "a").map { (id, other) ->
            Files.createTempDirectory("mod").also { Files.writeString(it.resolve("fabric.mod.json"), """{ "id": "mod_$id", "suggests": { "mod_$other": "*" } }""") }
        }
        val thread = Thread.currentThread()
        val before = thread.contextClassLoader
        // A null parent means the loader delegates only to the bootstrap loader, so resource
        // lookups through it see just the two temporary roots.
        thread.contextClassLoader = URLClassLoader(roots.map { it.toUri().toURL() }.toTypedArray(), null)
        try {
            Mods.start()
        } finally {
            // Restored in finally so the swapped loader never outlives this call, even when start
            // throws.
            thread.contextClassLoader = before
        }
        assertTrue(FabricLoader.getInstance().isModLoaded("mod_a") && FabricLoader.getInstance().isModLoaded("mod_b"))
    }
}
