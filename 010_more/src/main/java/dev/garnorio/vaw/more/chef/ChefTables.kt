package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.more.profession.MoreProfessions
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.IntegerProperty
import vectorwing.farmersdelight.common.block.FeastBlock
import vectorwing.farmersdelight.common.block.PieBlock

/**
 * Wires VAW's table seams to the Chef's table knowledge.
 *
 * - [cabinetOf]: a Chef's table is his job site, when it lies in his own dimension.
 * - [portion]: a served block is one of two things — a [FeastBlock] serves its
 *   serving item while servings remain, a [PieBlock] serves a slice.
 */
object ChefTables {
  fun register() {
    VawApi.registerTableSetters(::cabinetOf)
    VawApi.registerMealPortions(::portion)
  }

  private fun cabinetOf(villager: Villager): BlockPos? {
    // Any villager whose profession is not the Chef's gets null.
    if (MoreProfessions.of(villager) != Chef.profession) return null
    val site = villager.brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null) ?: return null
    // The job site memory carries a dimension; a site stored in another dimension gives null,
    // since its position would name a block in a different level.
    return site.pos().takeIf { site.dimension() == villager.level().dimension() }
  }

  /**
   * An emptied feast (0 servings) gives null, so nothing is taken from it; a pie always yields its
   * slice item whatever state it is in.
   */
  private fun portion(meal: BlockState): ItemStack? = when (val block = meal.block) {
    is FeastBlock ->
      block.getServingItem(meal)?.takeIf { meal.getValue(block.servingsProperty) > 0 }
    is PieBlock -> block.pieSliceItem
    else -> null
  }

  /** How many of the station's surfaces are free: air or an empty tray above them. */
  fun wanted(level: ServerLevel, station: BlockPos): Int? =
    VawApi.dinnerTables
      ?.surfaces(level, station)
      ?.takeIf { it.isNotEmpty() }
      ?.count { surface ->
        val above = level.getBlockState(surface.above())
        // Null means no table lookup or no surfaces; 0 means surfaces exist but none is free.
        above.isAir || emptyTray(above)
      }

  /** A block whose integer "servings" property is at 0. */
  private fun emptyTray(state: BlockState) =
    state.properties.any {
      // Matched by property name, so any block with an integer "servings" property counts as a
      // tray, not only a FeastBlock.
      it is IntegerProperty && it.name == "servings" && state.getValue(it) == 0
    }
}
