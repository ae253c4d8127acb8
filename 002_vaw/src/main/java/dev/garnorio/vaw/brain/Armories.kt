package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.Moments
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.armory.ArmoryPiece
import dev.garnorio.vaw.logic.armory.ArmoryStock
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.matches
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB

/**
 * The armory layer: finding a maker's armour stand and armory chest, reading what they hold,
 * taking gear out of them and storing carried gear back into them.
 */
object Armories {
    /** A maker's place for the gear its profession needs, through its binding. */
    fun of(ctx: WorkContext): MakerArmory? = of(ctx.binding)

    /** A maker's place for the gear its profession needs, or null if it has neither a stand nor an armory chest. */
    fun of(binding: Binding.Bound): MakerArmory? {
        val stand = binding.stand?.let { Armory.Stand(it.toBlockPos()) }
        // Only the first chest with the armory role is used.
        val chest = binding.chests
            .firstOrNull { it.role == ChestRole.ARMORY }
            ?.pos?.toBlockPos()
            ?.let { Armory.Chest(it) }
        // Either place alone is enough for an armory; null only when both are absent.
        return if (stand == null && chest == null) null else MakerArmory(stand, chest)
    }

    /** The first missing piece, in [Requirements.armoryPieces] order. */
    fun missing(ctx: WorkContext, armory: MakerArmory, profession: Profession): ArmoryPiece? =
        allMissing(ctx, armory, profession).firstOrNull()

    /** Every missing piece, in [Requirements.armoryPieces] order. */
    fun allMissing(ctx: WorkContext, armory: MakerArmory, profession: Profession): List<ArmoryPiece> =
        allMissing(ctx.level, armory, profession)

    /**
     * Every piece whose armory place can be read and whose stock there falls short,
     * [Requirements.armoryPieces] in order.
     */
    fun allMissing(level: ServerLevel, armory: MakerArmory, profession: Profession): List<ArmoryPiece> =
        Requirements.armoryPieces(profession).filter { piece ->
            val held = armory.forPiece(piece)?.let { contents(level, it) } ?: return@filter false
            ArmoryStock.allMissing(listOf(piece)) {
                // Stock is summed across all matching slots, so two stacks of 1 count as 2 for
                // this piece.
                held.sumOf { stack -> if (matches(stack, piece.items)) stack.count else 0 }
            }.isNotEmpty()
        }

    /** What a place holds, or null if its chest or stand is not there. */
    fun contents(level: ServerLevel, armory: Armory): List<ItemStack>? = when (armory) {
        is Armory.Chest ->
            Containers.at(level, armory.pos)?.let { c -> List(c.containerSize) { c.getItem(it) } }

        is Armory.Stand -> stand(level, armory)?.let { stand ->
            EquipmentSlot.entries.map { stand.getItemBySlot(it) }
        }
    }

    /** One item matching [wanted], taken from wherever this armory holds it, or [ItemStack.EMPTY]. */
    fun takeOne(level: ServerLevel, armory: Armory, wanted: (ItemStack) -> Boolean): ItemStack = when (armory) {
        is Armory.Chest -> {
            val c = Containers.at(level, armory.pos)
            val slot = c?.let { c ->
                (0 until c.containerSize).firstOrNull { !c.getItem(it).isEmpty && wanted(c.getItem(it)) }
            }
            if (c != null && slot != null) c.removeItem(slot, 1).also { c.setChanged() } else ItemStack.EMPTY
        }

        is Armory.Stand -> {
            val s = stand(level, armory)
            val slot = s?.let { s ->
                EquipmentSlot.entries.firstOrNull { !s.getItemBySlot(it).isEmpty && wanted(s.getItemBySlot(it)) }
            }
            if (s != null && slot != null) {
                val piece = s.getItemBySlot(slot).split(1)
                // split(1) shrinks the worn stack in place. Setting it back sends the reduced
                // stack through the stand's own slot setter instead of leaving it as an
                // unannounced change.
                s.setItemSlot(slot, s.getItemBySlot(slot))
                piece
            } else ItemStack.EMPTY
        }
    }

    /** The live armour stand standing on the place's block, if any. */
    private fun stand(level: ServerLevel, armory: Armory.Stand): ArmorStand? =
        level
            .getEntitiesOfClass(ArmorStand::class.java, AABB(armory.pos)) {
                // The block's box can also catch stands overlapping from neighbouring blocks, so
                // the exact block position is required.
                it.isAlive && it.blockPosition() == armory.pos
            }
            .firstOrNull()

    /** Whether [stack] is one of the armory pieces [profession] makes. */
    fun isGear(profession: Profession, stack: ItemStack): Boolean = pieceOf(profession, stack) != null

    /** The armory piece of [profession] that [stack] matches, if any. */
    private fun pieceOf(profession: Profession, stack: ItemStack): ArmoryPiece? =
        if (stack.isEmpty) null else Requirements.armoryPieces(profession).firstOrNull { matches(stack, it.items) }

    /** The items [piece] can be answered by: one registry id, or every item a tag names. */
    fun candidates(piece: ItemRef): List<Item> =
        if (piece.isTag) {
            // An id that fails to parse yields an empty list rather than an error.
            Identifier
                .tryParse(piece.id)
                ?.let { id -> TagKey.create(Registries.ITEM, id)?.let { BuiltInRegistries.ITEM.getTagOrEmpty(it).map { h -> h.value() } } }
                .orEmpty()
        } else {
            listOfNotNull(Identifier.tryParse(piece.id)?.let { BuiltInRegistries.ITEM.getValue(it) })
        }

    /**
     * Moves the villager's inventory items whose armory place is [place] into it: a chest takes
     * what it can of each stack, an armour stand takes one piece into each empty slot it fits.
     */
    fun store(ctx: WorkContext, armory: MakerArmory, place: Armory, profession: Profession) {
        val v = ctx.villager
        val inventory = v.inventory

        when (place) {
            is Armory.Chest -> {
                // If the chest cannot be opened, nothing is moved.
                val c = ContainerUse.opened(ctx.level, place.pos, v) ?: return
                for (slot in 0 until inventory.containerSize) {
                    val stack = inventory.getItem(slot)
                    if (!belongs(profession, armory, place, stack)) continue
                    val stored = stack.copy()
                    // The chest receives a copy, and whatever it could not take becomes the slot's
                    // new content. The copy on the line above keeps the full pre-insert stack for
                    // the moment.
                    val left = Containers.insert(c, stack.copy())
                    inventory.setItem(slot, left)
                    v.playWorkSound()
                    // The moment fires only if at least one item moved. For example, 5 offered and
                    // 5 left over means the chest was full, so nothing is recorded.
                    if (left.count < stored.count) {
                        Moments.stored(ctx.level, v, profession, ctx.station, armory, place, stored)
                    }
                }
            }

            is Armory.Stand -> {
                val s = stand(ctx.level, place) ?: return
                for (slot in 0 until inventory.containerSize) {
                    val stack = inventory.getItem(slot)
                    if (!belongs(profession, armory, place, stack)) continue
                    val worn = s.getEquipmentSlotForItem(stack)
                    // A stand slot is only ever filled when empty, never swapped. A later stack
                    // for a slot filled earlier in this loop is therefore skipped.
                    if (!s.getItemBySlot(worn).isEmpty) continue
                    val piece = stack.split(1)
                    s.setItemSlot(worn, piece)
                    v.playWorkSound()
                    Moments.stored(ctx.level, v, profession, ctx.station, armory, place, piece)
                }
            }
        }
        // One change mark after the loop covers every slot written above.
        inventory.setChanged()
    }

    /** The armory place of the first carried piece that has one. */
    fun carriedTo(ctx: WorkContext, armory: MakerArmory, profession: Profession): Armory? = ctx.villager
        .inventory.items.firstNotNullOfOrNull { stack -> pieceOf(profession, stack)?.let { armory.forPiece(it) } }

    /** Whether [stack] is a piece whose armory place is [place]. */
    private fun belongs(profession: Profession, armory: MakerArmory, place: Armory, stack: ItemStack): Boolean =
        pieceOf(profession, stack)?.let { armory.forPiece(it) } == place
}
