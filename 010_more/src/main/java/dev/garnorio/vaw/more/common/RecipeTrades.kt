/*
 * Builds emerald-priced trade offers for one career level from a price table computed per server
 * level. Pricing.bands groups the table's item ids using their prices into a list read at
 * careerLevel minus one; ids the villager already sells are dropped, a seeded shuffle picks up to
 * PER_LEVEL, and each becomes an offer. Ids that fail to parse or aren't registered are skipped.
 */
package dev.garnorio.vaw.more.common

import dev.garnorio.vaw.more.logic.chef.Pricing
import java.util.Random
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer

/**
 * Offers drawn from a tiered price table ([priced]) built against the given server level.
 */
class RecipeTrades(private val priced: (ServerLevel) -> Map<String, Int>) : TradeOffers {
    override fun offers(level: ServerLevel, villager: Villager, careerLevel: Int): List<MerchantOffer> {
        val prices = priced(level)
        val byBand = Pricing.bands(prices.keys) { key -> prices.getValue(key) }
        // A level with no band, such as 0 or one past the list, gives no offers.
        val items = byBand.getOrNull(careerLevel - 1) ?: emptyList()
        // Ids are compared as registry strings, the same form as the table's keys.
        val taken = villager.offers.map { BuiltInRegistries.ITEM.getKey(it.result.item).toString() }.toSet()
        val picks = items.filterNot { it in taken }.shuffled(Random(villager.random.nextLong())).take(PER_LEVEL)
        return picks.mapNotNull { id ->
            val item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(id) ?: return@mapNotNull null)
                .orElse(null) ?: return@mapNotNull null
            // Prices are clamped, so 0 becomes 1 and 100 becomes 64.
            MerchantOffer(
                ItemCost(Items.EMERALD, prices.getValue(id).coerceIn(1, MAX_PRICE)),
                ItemStack(item),
                MAX_USES,
                XP[careerLevel - 1],
                PRICE_MULTIPLIER
            )
        }
    }

    companion object {
        private const val PER_LEVEL = 2
        private const val MAX_USES = 12
        private const val MAX_PRICE = 64
        private const val PRICE_MULTIPLIER = 0.05f
        /**
         * Experience per career level 1 to 5, read at careerLevel minus one.
         */
        private val XP = listOf(2, 10, 20, 30, 30)
    }
}
