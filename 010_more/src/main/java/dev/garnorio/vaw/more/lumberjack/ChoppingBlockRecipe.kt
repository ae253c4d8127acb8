/*
 * Recognises a one-wide, two-tall crafting grid with an axe above a log; matches and assemble
 * share the private grid check, and assemble makes a chopping block from the log's block.
 */
package dev.garnorio.vaw.more.lumberjack

import com.mojang.serialization.MapCodec
import net.minecraft.network.codec.StreamCodec
import net.minecraft.tags.ItemTags
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.CraftingInput
import net.minecraft.world.item.crafting.CustomRecipe
import net.minecraft.world.item.crafting.RecipeSerializer
import net.minecraft.world.level.Level

/**
 * An axe placed directly above any `#minecraft:logs` block item crafts a [ChoppingBlock]
 * made of that log.
 */
class ChoppingBlockRecipe : CustomRecipe() {
    override fun matches(input: CraftingInput, level: Level): Boolean = parts(input) != null

    override fun assemble(input: CraftingInput): ItemStack =
        parts(input)?.let { ChoppingBlock.of((it.item as BlockItem).block) } ?: ItemStack.EMPTY

    override fun getSerializer(): RecipeSerializer<ChoppingBlockRecipe> = SERIALIZER

    private fun parts(input: CraftingInput): ItemStack? {
        // Only a 1x2 grid with both cells filled passes; any other shape or an empty cell gives
        // null.
        if (input.width() != 1 || input.height() != 2 || input.ingredientCount() != 2) return null

        val axe = input.getItem(0, 0)
        val log = input.getItem(0, 1)

        // Yields the log stack only when it is a block item, which the cast in assemble depends
        // on.
        return log.takeIf { axe.`is`(ChoppingBlock.AXE) && it.`is`(ItemTags.LOGS) && it.item is BlockItem }
    }

    companion object {
        private val INSTANCE = ChoppingBlockRecipe()

        /**
         * Both unit codecs always yield the one shared instance, so the recipe carries no data.
         */
        val SERIALIZER: RecipeSerializer<ChoppingBlockRecipe> =
            RecipeSerializer(
                MapCodec.unit(INSTANCE),
                StreamCodec.unit(INSTANCE),
            )
    }
}
