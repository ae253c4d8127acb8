/*
 * Supplies the beekeeper's merchant offers from a fixed table keyed by career level. Each entry
 * gives the emerald price, a factory for the sold stack, maximum uses and villager xp. offers maps
 * the entries for one level to MerchantOffer objects and builds fresh stacks on every call. goods
 * runs each factory once, on first use, to collect the item kinds sold.
 */
package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.more.common.TradeOffers
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.Bees
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer
import net.minecraft.world.level.block.entity.BeehiveBlockEntity

/** The beekeeper's trades. */
object BeekeeperTrades : TradeOffers {

    /**
     * goods is a function rather than a stack, so each offer gets its own new ItemStack instead of
     * sharing one mutable instance.
     */
    private class Sale(val emeralds: Int, val goods: () -> ItemStack, val uses: Int, val xp: Int)

    /** Trades by career level: honey, candles, honey blocks, a hive, then a hive with bees. */
    private val TABLE: Map<Int, List<Sale>> = mapOf(
        1 to listOf(
            Sale(1, { ItemStack(Items.HONEYCOMB, 3) }, 16, 1),
            Sale(1, { ItemStack(Items.HONEY_BOTTLE, 2) }, 16, 1),
        ),
        2 to listOf(
            Sale(1, { ItemStack(Items.CANDLE, 2) }, 12, 5),
        ),
        3 to listOf(
            Sale(2, { ItemStack(Items.HONEY_BLOCK) }, 12, 10),
            Sale(1, { ItemStack(Items.HONEYCOMB_BLOCK) }, 12, 10),
        ),
        4 to listOf(
            Sale(3, { ItemStack(Items.BEEHIVE) }, 12, 15),
        ),
        5 to listOf(
            Sale(10, { hiveWithBees() }, 12, 30),
        ),
    )

    /** Every item the beekeeper sells. */
    val goods: Set<Item> by lazy { TABLE.values.flatten().map { it.goods().item }.toSet() }

    /**
     * Number of bee occupants placed in the top-level hive.
     */
    private const val BEES_IN_HIVE = 2

    /**
     * Returns a beehive whose BEES component holds BEES_IN_HIVE occupants, each from
     * Occupant.create(0).
     */
    private fun hiveWithBees(): ItemStack {
        val hive = ItemStack(Items.BEEHIVE)
        hive.set(
            DataComponents.BEES,
            Bees(List(BEES_IN_HIVE) { BeehiveBlockEntity.Occupant.create(0) }),
        )
        return hive
    }

    /**
     * Levels missing from the table yield an empty list, so, for example, level 3 gives two offers
     * (honey block at 2 emeralds, honeycomb block at 1), each with 12 uses and 10 xp.
     */
    override fun offers(level: ServerLevel, villager: Villager, careerLevel: Int): List<MerchantOffer> =
        TABLE[careerLevel].orEmpty().map { sale ->
            MerchantOffer(
                ItemCost(Items.EMERALD, sale.emeralds),
                sale.goods(),
                sale.uses,
                sale.xp,
                PRICE_MULTIPLIER,
            )
        }

    /**
     * The same price multiplier is passed to every offer.
     */
    private const val PRICE_MULTIPLIER = 0.05f
}
