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
        path = "beekeeper",
        sharesJobSite = PoiTypes.BEEHIVE,
        claimable = ClaimRule.SHELF_TOUCHING,
        job = BeekeeperJob,
        workSound = SoundEvents.BEEHIVE_WORK,
        uniform = { BeekeeperHat.ITEM },
        uniformAsset = BeekeeperHat.ASSET,
        trades = BeekeeperTrades,
    )
}
