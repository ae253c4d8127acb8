package dev.garnorio.vaw.more.profession

import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.more.common.TradeOffers
import dev.garnorio.vaw.more.logic.uniform.HatOff
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.item.Item
import net.minecraft.world.item.equipment.EquipmentAsset
import net.minecraft.world.level.block.Block

/**
 * A profession to add, registered through [MoreProfessions.register].
 *
 * @param path              The id path, under the `vaw_more` namespace.
 * @param jobSites          The block(s) registered as this profession's job site.
 * @param sharesJobSite     Reuse another job-site POI instead of registering one.
 * @param claimable         Which matching blocks get claimed.
 * @param job               The work this profession does.
 * @param pantry            The pantry rule handed to the add-on registration, if any.
 * @param workSound         The villager profession's work sound.
 * @param uniform           The uniform item, if any.
 * @param uniformAsset      The equipment asset for the uniform.
 * @param hatOff            When the hat comes off.
 * @param trades            Offers added to the villager's trades.
 * @param setup             Runs once at the end of registration.
 */
class MoreProfession(
    val path: String,
    val jobSites: () -> List<Block> = { emptyList() },
    val sharesJobSite: ResourceKey<PoiType>? = null,
    val claimable: ClaimRule,
    val job: Job,
    val pantry: PantryRule? = null,
    val workSound: SoundEvent? = null,
    val uniform: (() -> Item)? = null,
    val uniformAsset: ResourceKey<EquipmentAsset>? = null,
    val hatOff: HatOff = HatOff.AFTER_WORK,
    val trades: TradeOffers? = null,
    val setup: () -> Unit = {},
) {
    // Every profession lives in the vaw_more namespace: path "baker" gives vaw_more:baker. The
    // same id names the villager profession, its own POI when it has one, and the translation key
    // entity.vaw_more.villager.baker. Registering a path twice clashes in the profession registry.
    val id: Identifier = Identifier.fromNamespaceAndPath("vaw_more", path)
}
