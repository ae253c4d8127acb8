package dev.garnorio.vaw.more.common

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.trading.MerchantOffer

/**
 * A profession's trade offers for a career level.
 */
interface TradeOffers {
    /**
     * careerLevel is 1-based, and an empty list adds no offers.
     */
    fun offers(level: ServerLevel, villager: Villager, careerLevel: Int): List<MerchantOffer>
}
