/*
 * Builds the Lumberjack's emerald-priced merchant offers from a fixed table keyed by career level.
 * Each call to offers creates new offers, and each Sale's goods factory gives every offer its own
 * ItemStack.
 */
package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.more.common.TradeOffers

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer

object LumberjackTrades : TradeOffers {
    // Sales offered at each career level.
    private val TABLE = mapOf(
        1 to listOf(
            Sale(1, { ItemStack(Items.STICK, 16) }, 16, 1),
            Sale(1, { ItemStack(Items.OAK_PLANKS, 8) }, 16, 1),
        ),
        2 to listOf(
            Sale(1, { ItemStack(Items.OAK_LOG, 4) }, 12, 5),
            Sale(1, { ItemStack(Items.SPRUCE_LOG, 4) }, 12, 5),
        ),
        3 to listOf(
            Sale(1, { ItemStack(Items.BIRCH_LOG, 4) }, 12, 10),
            Sale(1, { ItemStack(Items.JUNGLE_LOG, 4) }, 12, 10),
        ),
        4 to listOf(
            Sale(2, { ItemStack(Items.OAK_SAPLING) }, 12, 15),
            Sale(2, { ItemStack(Items.BIRCH_SAPLING) }, 12, 15),
        ),
        5 to listOf(
            Sale(3, { ItemStack(Items.CHERRY_SAPLING) }, 12, 30),
            Sale(8, { ItemStack(Items.DARK_OAK_SAPLING, 4) }, 12, 30),
        ),
    )
    /**
     * Passed as every offer's price multiplier, which scales how far demand and reputation move
     * the emerald price.
     */
    private const val PRICE_MULTIPLIER = 0.05f

    /**
     * Levels missing from the table, such as 0 or 6, give an empty list. Level 5 gives two offers,
     * one being 8 emeralds for 4 dark oak saplings, 12 uses, 30 xp.
     */
    override fun offers(level: ServerLevel, villager: Villager, careerLevel: Int): List<MerchantOffer> =
        TABLE[careerLevel].orEmpty().map { s ->
            MerchantOffer(ItemCost(Items.EMERALD, s.emeralds), s.goods(), s.uses, s.xp, PRICE_MULTIPLIER)
        }

    /**
     * The fields are, in order, the emerald price, a stack factory, the maximum uses and the xp
     * per trade.
     */
    private class Sale(val emeralds: Int, val goods: () -> ItemStack, val uses: Int, val xp: Int)
}
