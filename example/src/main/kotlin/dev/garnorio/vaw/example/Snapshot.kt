package dev.garnorio.vaw.example

import dev.garnorio.vaw.api.VawAttachments
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.entity.EntityTypeTest

/** What a level holds within a box, as text: blocks, containers and villagers. */
class Snapshot(level: ServerLevel, from: BlockPos, to: BlockPos) {
    private val blocks = LinkedHashMap<String, String>()
    private val containers = LinkedHashMap<String, String>()
    private val villagers = LinkedHashMap<String, Pair<String, String>>()

    init {
        for (pos in BlockPos.betweenClosed(from, to)) {
            val state = level.getBlockState(pos)
            val at = "${pos.x} ${pos.y} ${pos.z}"
            blocks[at] = "${BuiltInRegistries.BLOCK.getKey(state.block)}${state.toString().substringAfter('}')}"
            val container = level.getBlockEntity(pos) as? Container ?: continue
            containers["${blocks[at]} at $at"] = items((0 until container.containerSize).map(container::getItem))
        }
        for (villager in level.getEntities(EntityTypeTest.forClass(Villager::class.java)) { true }) {
            val name = (villager.customName?.string ?: "") + " " + BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.villagerData.profession().value())
            val held = listOfNotNull(villager.getAttached(VawAttachments.WORKING_TOOL), villager.getAttached(VawAttachments.HELD_ITEM))
            val signal = villager.passengers.filterIsInstance<Display.ItemDisplay>().map { it.itemStack }
            villagers[villager.stringUUID] = name.trim() to
                "%.1f %.1f %.1f".format(villager.x, villager.y, villager.z) + "; holds " + items(held) +
                "; carries " + items(villager.inventory.items) + "; signal " + items(signal)
        }
    }

    /** What differs from [after]: one line per changed block and container, and one per villager. */
    fun changes(after: Snapshot): List<String> =
        after.blocks.filter { (at, state) -> blocks[at] != state }.map { (at, state) -> "block $at: ${blocks[at]} -> $state" } +
            after.containers.filter { (at, items) -> containers[at] != items }.map { (at, items) -> "container $at: ${containers[at]} -> $items" } +
            after.villagers.map { (uuid, now) -> "villager ${now.first}: ${villagers[uuid]?.second ?: "new"} -> ${now.second}" }

    companion object {
        private fun items(stacks: List<ItemStack>) = stacks.filter { !it.isEmpty }.joinToString().ifEmpty { "nothing" }

        /** The advancements the mods granted and the chat they sent to the players. */
        fun events(server: MinecraftServer): List<String> = server.playerList.players.flatMap { player ->
            server.advancements.allAdvancements.filter { player.advancements.getOrStartProgress(it).isDone }
                .map { "advancement for ${player.gameProfile.name}: ${it.id()}" } +
                player.systemMessages.map { "chat to ${player.gameProfile.name}: ${it.string}" }
        }
    }
}
