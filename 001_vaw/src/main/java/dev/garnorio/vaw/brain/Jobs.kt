package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.HeldSite
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

import net.minecraft.world.item.Items

/**
 * Every map here is replaced whole on write, never changed in place, so a reader sees either the
 * old map or the new one.
 */
object Jobs {

    /**
     * Volatile so that a job registered on one thread is visible to readers on other threads.
     */
    @Volatile
    private var byProfession: Map<Profession, Job> = mapOf(
        Profession.CARTOGRAPHER to CraftOnDemand(Items.PAPER),
        Profession.CLERIC to Cleric,
        Profession.ARMORER to Armorer,
        Profession.FLETCHER to GearMaker(Profession.FLETCHER),
        Profession.LEATHERWORKER to GearMaker(Profession.LEATHERWORKER),
        Profession.WEAPONSMITH to GearMaker(Profession.WEAPONSMITH),
        Profession.BUTCHER to Butcher,
        Profession.FARMER to Farmer,
        Profession.FISHERMAN to Fisherman,
        Profession.LIBRARIAN to Librarian,
        Profession.SHEPHERD to Shepherd,
        Profession.TOOLSMITH to ToolMaker(Profession.TOOLSMITH),
    )

    /** Pantry rules of registered professions */
    @Volatile
    private var pantries: Map<Profession, PantryRule> = emptyMap()

    /** Held sites of registered professions */
    private var heldSites: Map<Profession, HeldSite> = emptyMap()

    /** Uniforms of registered professions */
    private var uniforms: Map<Profession, Uniform> = emptyMap()

    /** The job of [profession], or null if it has none */
    fun of(profession: Profession?): Job? = profession?.let(byProfession::get)

    /**
     * Each tool appears once, even when several jobs list it.
     */
    fun allTools(): List<ItemRef> = byProfession.values.flatMap { it.tools() }.distinct()

    fun pantryOf(profession: Profession): PantryRule? = pantries[profession]

    fun heldSiteOf(profession: Profession): HeldSite? = heldSites[profession]

    fun uniformOf(profession: Profession): Uniform? = uniforms[profession]

    /** Registers [job] for [profession]; a profession can have only one job */
    @Synchronized
    fun register(
        profession: Profession,
        job: Job,
        pantry: PantryRule? = null,
        heldSite: HeldSite? = null,
        uniform: Uniform? = null,
    ) {
        // Built-in professions already have jobs, so registering any of them throws
        // IllegalArgumentException.
        require(profession !in byProfession) { "'${profession.id}' already has a job" }
        // The job map is replaced before the optional rules are added.
        byProfession = byProfession + (profession to job)
        if (pantry != null) pantries = pantries + (profession to pantry)
        if (heldSite != null) heldSites = heldSites + (profession to heldSite)
        if (uniform != null) uniforms = uniforms + (profession to uniform)
    }
}
