package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.requirement.GroupKind
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import dev.garnorio.vaw.logic.requirement.RequirementGroup
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.mixin.BrewingStandAccessor
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity

/**
 * Domain knowledge of the brewing stand block entity: which item classes can go into which slot.
 *
 * The stand has five slots — three bottle slots (0..2), an ingredient slot (3) and a fuel slot (4).
 */
object BrewingStands {

    /** Slots that take potion bottles. */
    val BOTTLE_SLOTS = 0..2

    /** The ingredient slot. */
    const val INGREDIENT = 3

    /** The fuel slot. */
    const val FUEL = 4

    // ContainerData indices, named by what they hold.
    private const val DATA_BREW_TIME = 0
    private const val DATA_FUEL_USES = 1

    /**
     * The stand at [pos], or null if none is loaded there.
     */
    fun at(level: ServerLevel, pos: BlockPos): BrewingStandBlockEntity? =
        if (level.isLoaded(pos)) level.getBlockEntity(pos) as? BrewingStandBlockEntity else null

    /** The three bottle slots, in slot order. */
    fun bottles(stand: BrewingStandBlockEntity): List<ItemStack> = BOTTLE_SLOTS.map { stand.getItem(it) }

    /** How many bottle slots are free to take another bottle. */
    fun freeBottleSlots(stand: BrewingStandBlockEntity): Int =
        BOTTLE_SLOTS.count { stand.getItem(it).isEmpty }

    /** True while a brew is in progress. */
    fun brewing(stand: BrewingStandBlockEntity): Boolean = data(stand).get(DATA_BREW_TIME) > 0

    /**
     * True while there are fuel uses left or something sits in the fuel slot.
     */
    fun fuelled(stand: BrewingStandBlockEntity): Boolean =
        data(stand).get(DATA_FUEL_USES) > 0 || !stand.getItem(FUEL).isEmpty

    /**
     * The ContainerData is read through the accessor interface the stand is cast to.
     */
    private fun data(stand: BrewingStandBlockEntity): ContainerData = (stand as BrewingStandAccessor).vawGetDataAccess()

    /**
     * Whether [stack] is something that goes in a bottle slot.
     */
    fun isBottle(stack: ItemStack): Boolean =
        stack.`is`(Items.POTION) || stack.`is`(Items.SPLASH_POTION) || stack.`is`(Items.LINGERING_POTION) ||
            stack.`is`(Items.GLASS_BOTTLE)

    /** Same, but straight from an [ItemRef]; tags never count. */
    fun isBottleMember(ref: ItemRef): Boolean = !ref.isTag && isBottle(ItemStack(itemOf(ref.id)))

    /** Whether [ref] names a single item that is brewing fuel; tags never count. */
    fun isFuelMember(ref: ItemRef): Boolean = !ref.isTag && isFuel(ItemStack(itemOf(ref.id)))

    /** Whether [stack] is brewing fuel. */
    fun isFuel(stack: ItemStack): Boolean = stack.has(DataComponents.BREWING_FUEL)

    /** Whether [stack] is a drinkable potion with an instant health or regeneration effect. */
    fun heals(stack: ItemStack): Boolean {
        // Splash and lingering potions never count here.
        if (!stack.`is`(Items.POTION)) return false
        val contents = stack.get(DataComponents.POTION_CONTENTS) ?: return false
        // One matching effect is enough, whatever other effects the potion carries.
        return contents.allEffects.any { it.`is`(MobEffects.INSTANT_HEALTH) || it.`is`(MobEffects.REGENERATION) }
    }

    /**
     * The exclusive-sets group that models the bottles, or null if the set has none.
     */
    fun brewingGroup(set: RequirementSet): RequirementGroup? =
        set.groups.firstOrNull { it.kind == GroupKind.EXCLUSIVE_SETS && it.allMembers.any(::isBottleMember) }

    /**
     * What the current bottle grouping asks this stand to hold, or null if the set does not brew.
     */
    fun step(set: RequirementSet, shelf: ShelfSnapshot): List<ItemRef>? {
        val group = brewingGroup(set) ?: return null
        // With no named set for the current shelf, the set has no step.
        val named = RequirementEvaluator.namedSet(group, shelf) ?: return null
        // A grouping that names a set with no bottle member gives null, so the stand counts as
        // holding nothing for that set.
        return group.sets[named].takeIf { members -> members.any(::isBottleMember) }
    }

    /**
     * Everything this stand currently holds that belongs to [set]'s brewing step.
     *
     * The step's bottle members count as held once any bottle slot is filled, its fuel members once the
     * stand is fuelled, and whatever sits in the ingredient slot is added as is.
     */
    fun held(level: ServerLevel, station: BlockPos, set: RequirementSet, shelf: ShelfSnapshot): List<ItemKind> {
        // An unloaded or missing stand and a set with no brewing group both give an empty list.
        val stand = at(level, station) ?: return emptyList()
        val step = step(set, shelf) ?: return emptyList()
        val kinds = buildList {
            if (bottles(stand).any { !it.isEmpty }) {
                // One filled bottle slot marks every bottle member of the step as held, whatever
                // the actual bottles are.
                step.filter(::isBottleMember).forEach { add(ItemKind(it.id, it.components)) }
            }
            // Any item in the fuel slot makes this true, even with no fuel uses left.
            if (fuelled(stand)) {
                step.filter(::isFuelMember)
                    .forEach { add(ItemKind(it.id, it.components)) }
            }
            // The ingredient is added even when it is not a member of the step.
            stand.getItem(INGREDIENT).takeUnless(ItemStack::isEmpty)?.let { add(it.kind) }
        }
        return kinds
    }

    /**
     * The bottle members of every group in [set], each mapped to how many bottle slots are free.
     */
    fun intake(level: ServerLevel, station: BlockPos, set: RequirementSet): Map<ItemRef, Int> {
        // An unloaded or missing stand yields an empty map rather than zeros.
        val stand = at(level, station) ?: return emptyMap()
        val free = freeBottleSlots(stand)
        // Every bottle member gets the same count, including zero when all slots are full; a
        // member listed in several groups appears once.
        return set.groups.flatMap { it.allMembers }.filter(::isBottleMember).associateWith { free }
    }
}
