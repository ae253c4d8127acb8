package dev.garnorio.vaw.example

import dev.garnorio.vaw.api.VawAttachments
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Shearable
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.trading.MerchantOffer
import net.minecraft.world.level.entity.EntityTypeTest

/**
 * What a level holds, as text: the blocks and containers within a box, and all its villagers,
 * animals, allays, armour stands, monsters and items lying on the ground, wherever they went.
 */
class Snapshot(level: ServerLevel, from: BlockPos, to: BlockPos) {
    private val blocks = LinkedHashMap<String, String>()
    private val containers = LinkedHashMap<String, String>()
    private val villagers = LinkedHashMap<String, Pair<String, String>>()
    /** Animals, allays, armour stands, monsters and items on the ground, by UUID: what they are, and their state. */
    private val others = LinkedHashMap<String, Pair<String, String>>()

    init {
        for (pos in BlockPos.betweenClosed(from, to)) {
            val state = level.getBlockState(pos)
            val at = "${pos.x} ${pos.y} ${pos.z}"
            blocks[at] = "${BuiltInRegistries.BLOCK.getKey(state.block)}${state.toString().substringAfter('}')}"
            val container = level.getBlockEntity(pos) as? Container ?: continue
            containers[at] = items((0 until container.containerSize).map(container::getItem))
        }
        for (entity in level.getEntities(EntityTypeTest.forClass(Entity::class.java)) { true }) {
            when (entity) {
                is Villager -> {
                    val name = (entity.customName?.string ?: "") + " " + BuiltInRegistries.VILLAGER_PROFESSION.getKey(entity.villagerData.profession().value())
                    val held = listOfNotNull(entity.getAttached(VawAttachments.WORKING_TOOL), entity.getAttached(VawAttachments.HELD_ITEM), entity.mainHandItem)
                    val signal = entity.passengers.filterIsInstance<Display.ItemDisplay>().map { it.itemStack }
                    villagers[entity.stringUUID] = name.trim() to
                        at(entity) + (" seated".takeIf { entity.isPassenger } ?: "") + "; holds " + items(held) + "; wears " + items(worn(entity)) +
                        "; carries " + items(entity.inventory.items) + "; health " + entity.health + "; signal " + items(signal) +
                        "; offers " + entity.offers.joinToString { offer(it) }.ifEmpty { "nothing" } +
                        listOfNotNull((entity as? Fed)?.let { "food ${it.food}" }, "baby".takeIf { entity.isBaby },
                            entity.getAttached(VawAttachments.REST_POSE)?.name?.lowercase(),
                            "asleep".takeIf { entity.isSleeping }, (entity as? VillagerEntityMCA)?.let { "clothes " + it.clothes.ifEmpty { "nothing" } },
                            "pregnant".takeIf { (entity as? VillagerEntityMCA)?.relationships?.pregnancy?.isGestating == true }).joinToString("") { "; $it" }
                }
                is Animal -> others[entity.stringUUID] = "animal ${BuiltInRegistries.ENTITY_TYPE.getKey(entity.type)}" to
                    at(entity) + listOfNotNull(
                        "baby".takeIf { entity.isBaby }, "in love".takeIf { entity.isInLove },
                        "shorn".takeIf { entity is Shearable && !entity.isBaby && !entity.readyForShearing() },
                    ).joinToString("") { "; $it" }
                is Allay -> others[entity.stringUUID] = "allay" to at(entity) + "; holds " + items(listOf(entity.mainHandItem)) + "; carries " + items(entity.inventory.items)
                is ArmorStand -> others[entity.stringUUID] = "armor stand" to at(entity) + "; holds " + items(listOf(entity.mainHandItem)) +
                    "; wears " + items(worn(entity)) + if (entity.isShowArms) "; arms" else ""
                is Monster -> others[entity.stringUUID] = "monster ${BuiltInRegistries.ENTITY_TYPE.getKey(entity.type)}" to
                    at(entity) + "; health " + entity.health + "; holds " + items(listOf(entity.mainHandItem)) + "; wears " + items(worn(entity))
                is ItemEntity -> others[entity.stringUUID] = "on the ground" to "${entity.item} at ${at(entity)}"
            }
        }
    }

    /** What differs from [after]: one line per changed block, container, animal, stand, monster and item, and one per villager (gone ones too). */
    fun changes(after: Snapshot): List<String> =
        after.blocks.filter { (at, state) -> blocks[at] != state }.map { (at, state) -> "block $at: ${blocks[at]} -> $state" } +
            after.containers.filter { (at, items) -> containers[at] != items }.map { (at, items) -> "container ${after.blocks[at]} at $at: ${containers[at]} -> $items" } +
            after.villagers.map { (uuid, now) -> "villager ${now.first}: ${villagers[uuid]?.second ?: "new"} -> ${now.second}" } +
            after.others.filter { (uuid, now) -> others[uuid] != now }.map { (uuid, now) -> "${now.first}: ${others[uuid]?.second ?: "new"} -> ${now.second}" } +
            others.filter { (uuid, _) -> uuid !in after.others }.map { (_, was) -> "${was.first}: ${was.second} -> gone" } +
            villagers.filter { (uuid, _) -> uuid !in after.villagers }.map { (_, was) -> "villager ${was.first}: ${was.second} -> gone" }

    companion object {
        private fun items(stacks: List<ItemStack>) = stacks.filter { !it.isEmpty }.joinToString(transform = ::item).ifEmpty { "nothing" }

        /** A stack, with the potion it holds, its enchantments (stored ones on a book), its dye colour and its wear. */
        private fun item(stack: ItemStack) = stack.toString() + listOfNotNull(
            stack.get(DataComponents.POTION_CONTENTS)?.potion()?.flatMap { it.unwrapKey() }?.orElse(null)?.identifier(),
            (stack.get(DataComponents.STORED_ENCHANTMENTS) ?: stack.get(DataComponents.ENCHANTMENTS))?.entrySet()
                ?.joinToString { (enchantment, level) -> "${enchantment.unwrapKey().map { it.identifier() }.orElse(null)} $level" },
            stack.get(DataComponents.DYED_COLOR)?.let { "dyed #%06x".format(it.rgb()) },
            "damage ${stack.damageValue}".takeIf { stack.damageValue > 0 },
        ).joinToString("") { " ($it)" }

        private fun offer(offer: MerchantOffer) =
            listOfNotNull(offer.costA, offer.itemCostB.map { it.itemStack() }.orElse(null)).joinToString(" + ") + " for " + item(offer.result)

        private fun at(entity: Entity) = "%.1f %.1f %.1f".format(entity.x, entity.y, entity.z)

        /** The armour and the off hand. */
        private fun worn(entity: LivingEntity) =
            listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND).map(entity::getItemBySlot)

        /** The advancements the mods granted and the chat they sent to the players. */
        fun events(server: MinecraftServer): List<String> = server.playerList.players.flatMap { player ->
            server.advancements.allAdvancements.filter { player.advancements.getOrStartProgress(it).isDone }
                .map { "advancement for ${player.gameProfile.name}: ${it.id()}" } +
                player.systemMessages.map { "chat to ${player.gameProfile.name}: ${it.string}" }
        }
    }
}
