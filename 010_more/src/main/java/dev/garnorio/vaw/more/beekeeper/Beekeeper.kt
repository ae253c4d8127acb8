package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.more.profession.ClaimRule
import dev.garnorio.vaw.more.profession.MoreProfession
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.ai.village.poi.PoiTypes

/**
 * The beekeeper profession: works at a beehive touching a shelf and wears the [BeekeeperHat].
 */
object Beekeeper {

    /**
     * Reading BeekeeperHat.ASSET here initializes BeekeeperHat, which registers the hat item when
     * this profession is first built.
     */
    val profession = MoreProfession(
        name = "beekeeper",
        poi = PoiTypes.BEEHIVE,
        claim = ClaimRule.SHELF_TOUCHING,
        job = BeekeeperJob,
        workSound = SoundEvents.BEEHIVE_WORK,
        item = { BeekeeperHat.ITEM },
        asset = BeekeeperHat.ASSET,
        trades = BeekeeperTrades,
    )
}
