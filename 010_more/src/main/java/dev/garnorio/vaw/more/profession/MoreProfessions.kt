package dev.garnorio.vaw.more.profession

import com.google.common.collect.ImmutableSet
import dev.garnorio.vaw.addon.AddOns
import dev.garnorio.vaw.more.common.ClaimGate
import dev.garnorio.vaw.more.common.SharedJobSites
import dev.garnorio.vaw.more.common.Uniforms
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import net.fabricmc.fabric.api.`object`.builder.v1.world.poi.PoiHelper
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.item.ItemStack

/**
 * The added professions, looked up by id and by their own job-site POI.
 */
object MoreProfessions {
    /**
     * Holds only professions with their own POI; shared sites are found through sharingJobSites().
     */
    private val byPoi = HashMap<ResourceKey<PoiType>, MoreProfession>()
    private val byId = HashMap<Identifier, MoreProfession>()

    fun register(profession: MoreProfession) {
        profession.uniform?.invoke() // resolve the uniform item up front

        // Register a POI only for a job site of our own; a shared site only needs its key
        val site = profession.sharesJobSite
            ?: ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, profession.id)
        // jobSites() is only called here, so it is ignored when a site is shared. Each POI holds
        // one villager (ticket count 1) with search distance 1.
        profession.sharesJobSite ?: PoiHelper.register(profession.id, 1, 1, *profession.jobSites().toTypedArray())

        // Both predicates accept only the site key, so the profession never takes any other POI.
        Registry.register(
            BuiltInRegistries.VILLAGER_PROFESSION,
            profession.id,
            VillagerProfession(
                Component.translatable("entity.${profession.id.namespace}.villager.${profession.id.path}"),
                { it.`is`(site) },
                { it.`is`(site) },
                ImmutableSet.of(),
                ImmutableSet.of(),
                profession.workSound,
                Int2ObjectOpenHashMap(),
            ),
        )

        // The site rule is non-null only for shared job sites.
        AddOns.register(
            id = profession.id.toString(),
            job = profession.job,
            pantry = profession.pantry,
            heldSite = profession.sharesJobSite?.let { SharedJobSites.held(profession) },
            jobSite = site.identifier().toString(),
            uniform = profession.uniform?.let { Uniforms.rule(it) },
        )

        // Shared sites stay out of byPoi, so ofJobSite never returns a profession for a POI it
        // only borrows.
        if (profession.sharesJobSite == null) byPoi[site] = profession
        byId[profession.id] = profession

        // setup runs last, once of() can already find the profession.
        profession.setup()
    }

    /** The villager's profession, if it is ours. */
    fun of(villager: Villager): MoreProfession? =
        villager.villagerData.profession().unwrapKey().orElse(null)?.identifier()?.let(byId::get)

    /**
     * Empty stacks never count. Each uniform supplier is invoked on every call.
     */
    fun isUniform(stack: ItemStack): Boolean =
        !stack.isEmpty && byId.values.any { profession ->
            profession.uniform?.let { stack.`is`(it.invoke()) } == true
        }


    // Per-tick upkeep for every villager: claims, uniforms and shared job sites
    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        ClaimGate.tick(villager, level)
        Uniforms.tick(villager, level)
        SharedJobSites.tick(villager, level)
    }

    /** Adds the profession's trades to the villager's offers; false when there are none to add. */
    fun updateTrades(villager: Villager, level: ServerLevel): Boolean {
        // Villagers of other professions, or ours without trades, leave the offers untouched.
        val trades = of(villager)?.trades ?: return false
        // The villager's current level picks which offers are added to the existing ones.
        villager.offers.addAll(trades.offers(level, villager, villager.villagerData.level()))
        return true
    }


    /** The profession whose own job site this POI is; null for shared or unknown sites. */
    fun ofJobSite(poi: Holder<PoiType>): MoreProfession? =
        poi.unwrapKey().orElse(null)?.let(byPoi::get)

    /**
     * A profession's own site wins. Otherwise the first sharing profession in HashMap order is
     * used, so which one matches is not fixed when several share one POI.
     */
    fun ofSite(poi: Holder<PoiType>): MoreProfession? =
        ofJobSite(poi)
            ?: sharingJobSites().firstOrNull { profession -> profession.sharesJobSite?.let(poi::`is`) == true }

    /**
     * Built fresh from byId on every call.
     */
    fun sharingJobSites(): List<MoreProfession> =
        byId.values.filter { profession -> profession.sharesJobSite != null }
}
