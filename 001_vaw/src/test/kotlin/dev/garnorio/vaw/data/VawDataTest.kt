/*
 * Checks the data-pack side of the core against a real resource reload. The first test starts the
 * core, adds a farmersdelight mod, enables VillageAdvancements.loadForTesting and reloads a
 * MinecraftServer. It then compares each VawData schema's entry count with the files under that
 * schema's directory, spot-checks one parsed field per schema, and checks two item tags and the
 * advancements. The second test gives one schema a hand-made pack holding a valid and an invalid
 * crop file. It expects the valid entry to be kept, the invalid one to be skipped, and a message
 * on standard error.
 */
package dev.garnorio.vaw.data

import dev.garnorio.vaw.Started
import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.GroupKind
import dev.garnorio.vaw.logic.requirement.ItemRef
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.resources.Identifier
import net.minecraft.server.MinecraftServer
import net.minecraft.server.packs.PathPackResources
import net.minecraft.server.packs.resources.MultiPackResourceManager
import net.minecraft.server.packs.resources.PreparableReloadListener
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class VawDataTest {
    private fun id(path: String) = Identifier.fromNamespaceAndPath("vaw", path)

    @Test
    fun `a server reload hands the shipped data, tags and built-in packs to the core`() {
        // Reading the property only ensures the one-time start has run. Its value is not used.
        Started.configDir
        // Registering a farmersdelight mod lets that mod's built-in pack take part in this reload.
        FabricLoader.getInstance().addMod(ModContainer("farmersdelight", Path.of(".")))
        VillageAdvancements.loadForTesting = true
        val server = MinecraftServer()
        try {
            server.reloadResources()
        } finally {
            FabricLoader.getInstance().removeMod("farmersdelight")
            VillageAdvancements.loadForTesting = false
        }

        // Every shipped file loads; a file the Farmer's Delight pack also has is read from that pack.
        for (schema in VawData.ALL) {
            // listResources returns one entry per identifier, so a file that two packs both
            // provide is counted once, just as it yields one entry. The third argument labels a
            // failing schema.
            assertEquals(server.resourceManager.listResources(schema.directory) { true }.size, schema.entries.size, schema.directory)
        }
        val farmer = VawData.REQUIREMENT_SETS.entries.getValue(id("farmer"))
        assertEquals(Profession.FARMER, farmer.profession)
        // single() requires the farmer's first group to hold exactly one set. That set must be one
        // ItemRef for minecraft:hoes with the flag true.
        assertEquals(listOf(ItemRef("minecraft:hoes", true)), farmer.requirements.groups[0].sets.single())
        assertEquals(GroupKind.EXCLUSIVE_SETS, VawData.REQUIREMENT_SETS.entries.getValue(id("fisherman")).requirements.groups[0].kind)
        // List equality is ordered, so the Farmer's Delight knife tag must come before
        // c:tools/knife.
        assertEquals(listOf(ItemRef("farmersdelight:tools/knives", true), ItemRef("c:tools/knife", true)),
            VawData.WORKSTATION_TOOLS.entries.getValue(id("smoker")).prefer)
        assertEquals(CropMode.BASE, VawData.CROPS.entries.getValue(id("rice")).mode)
        assertEquals("minecraft:wheat_seeds", VawData.CROPS.entries.getValue(id("wheat")).seed)
        assertEquals("minecraft:farmland", VawData.TILLABLES.entries.getValue(id("dirt")).result)
        assertEquals(16, VawData.ARMORY_STOCK.entries.getValue(id("fletcher")).pieces[1].count)
        assertEquals(ItemRef("minecraft:cow_food", true), VawData.BREEDING.entries.getValue(id("cow")).food)
        assertEquals("Color", VawData.VARIANT_KEYS.entries.getValue(id("sheep")).nbt)
        assertEquals(3, VawData.GUARD_SUPPLIERS.entries.getValue(id("archer")).suppliers.size)
        assertEquals(ItemRef("minecraft:bow", false), VawData.ENCHANTABLE_OUTPUTS.entries.getValue(id("fletcher")).items.single())
        assertEquals("minecraft:lapis_lazuli", VawData.EXCHANGES.entries.getValue(id("cleric")).output)
        assertEquals(1, VawData.TRADER_OFFERS.entries.getValue(id("sugar_cane")).price)
        assertEquals(Profession.FARMER, VawData.MADE_FOR_PANTRY.entries.getValue(id("bread")).madeBy)

        assertTrue(ItemStack(Items.GLASS_BOTTLE).`is`(VawTags.BOTTLES))
        assertTrue(ItemStack(Items.BREAD).`is`(VawTags.VILLAGER_RESERVE))
        // Advancements load when their conditions pass: single player (for tests) and the professions driven.
        assertNotNull(server.advancements.get(VillageAdvancement.FIELD_HAND.id))
        // Every advancement file found must have loaded, so any advancement whose conditions fail
        // here makes the two counts differ.
        assertEquals(server.resourceManager.listResources("advancement") { true }.size, server.advancements.allAdvancements.size)
    }

    @Test
    fun `a broken entry is reported and skipped, the others load`(@TempDir dir: Path) {
        // Files go under data/<namespace>/<schema directory>, so crop files sit in
        // data/vaw/vaw/crop and get ids such as vaw:good.
        val crops = dir.resolve("data/vaw/vaw/crop").also { Files.createDirectories(it) }
        Files.writeString(crops.resolve("good.json"), """{"block": "minecraft:wheat", "mode": "break_and_replant", "tools": ["empty_hand"]}""")
        // The mode sideways is not an allowed value, so this entry fails to parse.
        Files.writeString(crops.resolve("broken.json"), """{"block": "minecraft:carrots", "mode": "sideways"}""")
        val manager = MultiPackResourceManager(listOf(PathPackResources("test", dir)))

        val err = System.err
        val report = ByteArrayOutputStream()
        // Standard error is captured with autoflush and restored in the finally block, so the skip
        // message can be read back and later output still reaches the console.
        System.setErr(PrintStream(report, true))
        try {
            // Only the CROPS listener reloads, directly from this one-pack manager.
            VawData.CROPS.reload(PreparableReloadListener.SharedState(manager))
        } finally {
            System.setErr(err)
        }

        assertEquals(setOf(id("good")), VawData.CROPS.entries.keys)
        assertNull(VawData.CROPS.entries[id("broken")])
        // The expected message names the file's identifier, the pack name given to
        // PathPackResources, and the field at fault.
        assertTrue(report.toString().contains("Skipping vaw:vaw/crop/broken.json from pack test: 'mode' must be one of"), report.toString())
    }
}
