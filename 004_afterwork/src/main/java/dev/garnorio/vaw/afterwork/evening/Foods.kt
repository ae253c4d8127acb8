package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.mixin.VillagerFoodAccessor
import dev.garnorio.vaw.api.VawApi
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.item.crafting.SingleRecipeInput

/** What villagers make of food: what they eat, how full they are, and what a campfire makes of it. */
object Foods {

    /** The diet provider answers first; without an opinion, a villager eats any food. */
    fun eats(villager: Villager, food: ItemStack): Boolean =
        VawApi.dietProvider?.eats(villager, food) ?: isFood(food)

    fun foodLevel(villager: Villager): Int = (villager as VillagerFoodAccessor).vawGetFoodLevel()

    fun setFoodLevel(villager: Villager, value: Int) = (villager as VillagerFoodAccessor).vawSetFoodLevel(value)

    fun isFood(stack: ItemStack): Boolean = stack.has(DataComponents.FOOD)

    /** Food that a campfire would not cook first. */
    fun readyToEat(level: ServerLevel, stack: ItemStack): Boolean = isFood(stack) && !cooksOnCampfire(level, stack)

    fun cooksOnCampfire(level: ServerLevel, stack: ItemStack): Boolean = campfireResult(level, stack) != null

    /** What a campfire cooks [raw] into, or null when no campfire recipe takes it. */
    fun campfireResult(level: ServerLevel, raw: ItemStack): ItemStack? {
        if (raw.isEmpty) return null
        val input = SingleRecipeInput(raw)
        return level.recipeAccess().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level)
            .map { it.value().assemble(input) }.orElse(null)
    }

    fun nutrition(food: ItemStack): Int = food.get(DataComponents.FOOD)?.nutrition() ?: 0
}
