package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementGroup
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.mixin.BrewingStandAccessor
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potion
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity

/**
 * Helpers for reading and filling a [BrewingStandBlockEntity], with its slot layout spelled out once.
 */
object BrewingStands {
  /** The bottle slots, in order. */
  val BOTTLE_SLOTS: IntRange = 0..2
  const val INGREDIENT: Int = 3
  const val FUEL: Int = 4

  /** [ContainerData] indices. */
  private const val DATA_BREW_TIME = 0
  private const val DATA_FUEL_USES = 1

  /** Returns the brewing stand at [pos], or null if the chunk is unloaded or the block entity there is not a brewing stand. */
  fun at(level: ServerLevel, pos: BlockPos): BrewingStandBlockEntity? {
    if (!level.isLoaded(pos)) return null
    return level.getBlockEntity(pos) as? BrewingStandBlockEntity
  }

  /** The three bottle stacks, in slot order. */
  fun bottles(stand: BrewingStandBlockEntity): List<ItemStack> {
    return BOTTLE_SLOTS.map(stand::getItem)
  }

  /** True while the stand is brewing. */
  fun brewing(stand: BrewingStandBlockEntity): Boolean {
    return data(stand).get(DATA_BREW_TIME) > 0
  }

  /**
   * True when fuel uses are left on the stand, or there is something in the fuel slot.
   */
  fun fuelled(stand: BrewingStandBlockEntity): Boolean {
    // Any non-empty fuel slot counts here; its item is not checked with isFuel.
    return data(stand).get(DATA_FUEL_USES) > 0 || !stand.getItem(FUEL).isEmpty
  }

  private fun data(stand: BrewingStandBlockEntity): ContainerData {
    // The cast relies on the accessor mixin being applied to every brewing stand block entity.
    return (stand as BrewingStandAccessor).vawGetDataAccess()
  }

  /** True for items in the brewing fuel tag. */
  fun isFuel(stack: ItemStack): Boolean {
    return stack.`is`(ItemTags.BREWING_FUEL)
  }

  /** True for a potion with an instant health or regeneration effect. */
  fun heals(stack: ItemStack): Boolean {
    if (!stack.`is`(Items.POTION)) return false
    val contents = stack.get(DataComponents.POTION_CONTENTS) ?: return false
    return contents.allEffects.any { it.`is`(MobEffects.INSTANT_HEALTH) || it.`is`(MobEffects.REGENERATION) }
  }

  fun isWater(stack: ItemStack): Boolean = isPotion(stack, Potions.WATER)

  fun isAwkward(stack: ItemStack): Boolean = isPotion(stack, Potions.AWKWARD)

  private fun isPotion(stack: ItemStack, potion: Holder<Potion>): Boolean {
    if (!stack.`is`(Items.POTION)) return false
    return stack.get(DataComponents.POTION_CONTENTS)?.`is`(potion) == true
  }

  /**
   * How many empty bottle slots may be filled with water potions: 0 while brewing, or when a bottle holds anything
   * other than a water or healing potion.
   */
  fun waterRoom(stand: BrewingStandBlockEntity): Int = roomBeside(stand) { isWater(it) || heals(it) }

  /** As [waterRoom], for awkward potions. */
  fun awkwardRoom(stand: BrewingStandBlockEntity): Int = roomBeside(stand, ::isAwkward)

  /**
   * The number of empty bottle slots, or 0 when the stand is brewing or holds a bottle that does not satisfy [fits].
   */
  private fun roomBeside(stand: BrewingStandBlockEntity, fits: (ItemStack) -> Boolean): Int {
    if (brewing(stand)) return 0
    val bottles = bottles(stand)
    // One bottle that doesn't fit blocks every empty slot, so different potions never share a
    // stand. Two water and one empty gives 1, but one awkward and two empty gives 0 waterRoom.
    if (bottles.any { !it.isEmpty && !fits(it) }) return 0
    return bottles.count(ItemStack::isEmpty)
  }

  /**
   * Loads [stack] into as many empty bottle slots as it will cover, one each, and returns how many.
   *
   * This does not check [brewing] itself.
   */
  fun putBottles(stand: BrewingStandBlockEntity, stack: ItemStack): Int {
    var put = 0
    for (slot in BOTTLE_SLOTS) {
      // Stop once the stack runs out, so two empty slots and a stack of one gives 1.
      if (stack.isEmpty) break
      if (stand.getItem(slot).isEmpty) {
        // split(1) takes one item off the caller's stack, so the caller's stack ends up smaller by
        // the returned count.
        stand.setItem(slot, stack.split(1))
        put++
      }
    }
    // Mark the block entity changed only when a bottle was actually placed.
    if (put > 0) stand.setChanged()
    return put
  }

  /** True when every bottle slot holds something and every bottle satisfies [is]. */
  fun allThree(stand: BrewingStandBlockEntity, `is`: (ItemStack) -> Boolean): Boolean {
    // Empty slots fail, so all three slots must be filled.
    return bottles(stand).all { !it.isEmpty && `is`(it) }
  }

  /** True when at least one bottle is awkward and all the rest are empty. */
  fun onlyAwkward(stand: BrewingStandBlockEntity): Boolean {
    val bottles = bottles(stand)
    // The any() is needed because all() alone is true for three empty slots.
    return bottles.any(::isAwkward) && bottles.all { it.isEmpty || isAwkward(it) }
  }

  /** True when [ingredient] brews an awkward potion into something else. */
  fun finishes(level: ServerLevel, ingredient: ItemStack): Boolean {
    if (ingredient.isEmpty) return false
    // The probe is a fresh awkward potion, so only the ingredient is tested against the brewing
    // recipes.
    val awkward = PotionContents.createItemStack(Items.POTION, Potions.AWKWARD)
    return level.potionBrewing().hasMix(awkward, ingredient)
  }

  /**
   * Maps every non-tag item in [set] that finishes an awkward potion to [Int.MAX_VALUE] while the stand holds an
   * awkward potion and none of those items is on the shelf, and to 0 otherwise.
   */
  fun intake(
    level: ServerLevel,
    station: net.minecraft.core.BlockPos,
    set: RequirementSet,
    shelf: ShelfSnapshot,
  ): Map<ItemRef, Int> {
    val stand = at(level, station) ?: return emptyMap()
    // Tags are skipped because finishes() needs a concrete item to build a stack from.
    val finishing = set.groups.flatMap(RequirementGroup::allMembers)
      .filterNot(ItemRef::isTag)
      .filter { finishes(level, ItemStack(itemOf(it.id))) }
    // Once any finishing item is on the shelf, every entry drops to 0.
    val waiting = bottles(stand).any(::isAwkward) && finishing.none(shelf::has)
    return finishing.associateWith { if (waiting) Int.MAX_VALUE else 0 }
  }
}
