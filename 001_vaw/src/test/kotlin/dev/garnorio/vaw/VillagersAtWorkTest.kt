/*
 * Checks what starting the core through Started leaves behind. The config file is written with its
 * defaults and is read again on each load. One reload listener is registered per VawData schema
 * under the vaw namespace, three built-in packs are registered in a fixed order, and each listed
 * Fabric event has at least one listener. The config is edited and reloaded in place, so the test
 * deletes the file and loads again at the end. That leaves the shared JVM-wide config at its
 * defaults for the other tests.
 */
package dev.garnorio.vaw

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.config.CullingMode
import dev.garnorio.vaw.data.VawData
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.PackType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class VillagersAtWorkTest {
    @Test
    fun `onInitialize loads the config and registers the data schemas and event handlers`() {
        // Reading Started.configDir runs the one-time start if no test has done so yet, so the
        // file exists before it is read here.
        val file = Started.configDir.resolve(CoreConfig.FILE_NAME)
        // No file was there: it is written with the defaults, which are in force.
        assertTrue(Files.readString(file).contains("\"depositRange\": 48"))
        assertEquals(48, CoreConfig[CoreConfig.DEPOSIT_RANGE])
        // Only the text on disk changes. The value read above stays in force until CoreConfig.load
        // rereads the folder.
        Files.writeString(file, Files.readString(file).replace("\"depositRange\": 48", "\"depositRange\": 64"))
        CoreConfig.load(Started.configDir)
        assertEquals(64, CoreConfig[CoreConfig.DEPOSIT_RANGE])
        // An older file's cullingTransport: false carries over as over_fence.
        Files.writeString(file, """{"cullingTransport": false}""")
        CoreConfig.load(Started.configDir)
        assertEquals(CullingMode.OVER_FENCE, CoreConfig[CoreConfig.CULLING_MODE])
        Files.delete(file)
        CoreConfig.load(Started.configDir) // back to the defaults for the other tests

        val listeners = ResourceLoader.get(PackType.SERVER_DATA).reloadListeners
        for (schema in VawData.ALL) {
            // Each key is the schema directory without its leading vaw/. For example, the
            // directory vaw/crop is registered as vaw:crop.
            assertEquals(schema, listeners[Identifier.fromNamespaceAndPath("vaw", schema.directory.removePrefix("vaw/"))])
        }
        // The lists are compared in order, so the packs must be registered as farmersdelight, then
        // alexsmobs, then macaws_furniture.
        assertEquals(
            listOf("vaw:farmersdelight", "vaw:alexsmobs", "vaw:macaws_furniture"),
            ResourceLoader.getBuiltinPacks().map { it.id().toString() },
        )
        for (event in listOf(
            ServerLivingEntityEvents.ALLOW_DAMAGE, ServerLivingEntityEvents.AFTER_DEATH,
            ServerLivingEntityEvents.MOB_CONVERSION, ServerEntityEvents.ENTITY_LOAD, ServerEntityEvents.ENTITY_UNLOAD,
            ServerTickEvents.END_SERVER_TICK, ServerTickEvents.END_LEVEL_TICK, ServerLifecycleEvents.SERVER_STOPPED,
        )) {
            // Only the presence of a listener is checked, not which handler it is.
            assertTrue(event.listeners().isNotEmpty())
        }
    }
}
