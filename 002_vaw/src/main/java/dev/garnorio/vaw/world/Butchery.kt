package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.animal.AnimalReach
import dev.garnorio.vaw.logic.world.Pos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Shearable
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import java.util.UUID

/**
 * Kills and shears animals on a villager's behalf, gathering what they drop into lists instead
 * of onto the ground.
 */
object Butchery {

    /** The villager doing the butchering, keyed by the animal's id. */
    private val harvesting = HashMap<UUID, Villager>()
    /**
     * One blow with this much damage is meant to end the animal at once, so everything it drops
     * comes from this single hurt call.
     */
    private const val LETHAL = 1_000_000f
    // Receives the drops in place of the ground while one is being taken.
    private val collected = HashMap<UUID, MutableList<ItemStack>>()
    /**
     * The one shearing in progress. It is not keyed by animal, so only one shearing can gather at
     * a time, and it is null outside shear().
     */
    private var shearing: MutableList<ItemStack>? = null

    /**
     * Whether [villager] can work on [animal] from where it stands: in reach, and with no solid
     * block between them.
     */
    fun canReach(level: ServerLevel, villager: Villager, animal: LivingEntity): Boolean {
        val from = villager.position()
        val to = animal.position()
        // Reach is measured between the two feet positions, while the line check below runs
        // between the blocks holding their eyes.
        if (!AnimalReach.within(to.x - from.x, to.y - from.y, to.z - from.z)) return false
        return AnimalReach.clearLine(villager.eyeBlockPos().toPos(), animal.eyeBlockPos().toPos()) { pos: Pos ->
            val blockPos = pos.toBlockPos()
            val state = level.getBlockState(blockPos)
            // Only a full, occluding cube blocks the line; slabs, fences and see-through blocks do
            // not.
            state.isCollisionShapeFullBlock(level, blockPos) && state.canOcclude()
        }
    }

    private fun LivingEntity.eyeBlockPos() = BlockPos.containing(eyePosition)

    /**
     * Kill [animal] for [villager], right there. The hit is vanilla's mob attack, dealt with
     * [tool] in the villager's main hand for the duration of the blow.
     *
     * Whatever the killing blow drops comes back in the returned list.
     */
    fun kill(level: ServerLevel, villager: Villager, animal: LivingEntity, tool: ItemStack): List<ItemStack> {
        val taken = ArrayList<ItemStack>()
        // Both entries must be in place before the blow, because the drops arrive through
        // takeDropsDirectly and takeDropDirectly while hurtServer is still running.
        harvesting[animal.uuid] = villager
        collected[animal.uuid] = taken
        try {
            villager.withMainHand(tool) {
                animal.hurtServer(
                    level,
                    level.damageSources().mobAttack(villager),
                    LETHAL
                )
            }
        } finally {
            // This runs even if the blow throws, so the animal is never left marked and its later
            // drops still reach the ground.
            harvesting.remove(animal.uuid)
            collected.remove(animal.uuid)
        }
        return taken
    }

    /**
     * Rolls [animal]'s own loot table straight into the list the current harvest is gathering,
     * instead of onto the ground.
     *
     * Returns whether there was a harvest to take anything for.
     */
    fun takeDropsDirectly(animal: LivingEntity, level: ServerLevel, source: DamageSource, playerKilled: Boolean): Boolean {
        // With no harvest in progress this returns false and the drop goes ahead as usual.
        val into = collected[animal.uuid] ?: return false
        // An animal with no loot table still counts as taken: nothing is added, and nothing
        // reaches the ground.
        val table = animal.lootTable.orElse(null) ?: return true
        animal.dropFromLootTable(level, source, playerKilled, table) { into.add(it) }
        return true
    }

    /**
     * Shear [animal] for [villager] and return what came off it. Nothing comes back when the
     * animal cannot be sheared or is not ready for it.
     *
     * The item entities the shearing drops are taken into the returned list through
     * [takeShearingDrop] rather than reaching the ground.
     */
    fun shear(level: ServerLevel, villager: Villager, animal: LivingEntity, tool: ItemStack): List<ItemStack> {
        val shearable = animal as? Shearable ?: return emptyList()
        if (!shearable.readyForShearing()) return emptyList()
        val taken = ArrayList<ItemStack>()
        // Registering the animal here lets takeDropDirectly catch loose stacks during the shear.
        // harvesting is left untouched, so isBeingHarvested stays false while shearing.
        collected[animal.uuid] = taken
        shearing = taken
        try {
            villager.withMainHand(tool) { shearable.shear(level, SoundSource.NEUTRAL, tool) }
        } finally {
            collected.remove(animal.uuid)
            shearing = null
        }
        return taken
    }

    /** Takes a shearing's item entity into the shearing list, or lets it reach the ground. */
    fun takeShearingDrop(entity: Entity): Boolean {
        val into = shearing ?: return false
        if (entity !is ItemEntity) return false
        // The list keeps a copy, independent of the stack the item entity holds.
        into.add(entity.item.copy())
        return true
    }

    /** Takes a loose stack into the list of the harvest in progress instead of letting it reach the ground. */
    fun takeDropDirectly(animal: LivingEntity, stack: ItemStack): Boolean {
        val into = collected[animal.uuid] ?: return false
        into.add(stack.copy())
        return true
    }

    /**
     * This is true only inside kill(), never during a shearing.
     */
    fun isBeingHarvested(animal: LivingEntity) = harvesting.containsKey(animal.uuid)

    /** Runs [body] with the villager holding [tool], handing the main hand back afterwards. */
    private inline fun <T> Villager.withMainHand(tool: ItemStack, body: () -> T): T {
        // An empty tool leaves the hand as it is.
        if (tool.isEmpty) return body()
        // The previous item is put back in finally, so the hand is restored even when body throws.
        val previous = getItemBySlot(EquipmentSlot.MAINHAND)
        setItemSlot(EquipmentSlot.MAINHAND, tool)
        try {
            return body()
        } finally {
            setItemSlot(EquipmentSlot.MAINHAND, previous)
        }
    }

    fun clear() {
        harvesting.clear()
        collected.clear()
    }
}
