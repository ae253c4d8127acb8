package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.HeldSite
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.tool.MaterialLadder
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.id
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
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
    @Volatile
    private var heldSites: Map<Profession, HeldSite> = emptyMap()

    /** Uniforms of registered professions */
    @Volatile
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

/**
 * Among the candidates that can be crafted from [items], the plan whose ingredients rank
 * best on the material ladder.
 */
fun bestPlan(ctx: WorkContext, candidates: List<Item>, items: List<ItemStack>, takeable: (Int) -> Int = { items[it].count }): Crafting.Plan? {
    // Candidates that cannot be planned from these stacks drop out here, and with none left the
    // result is null.
    val plans = candidates.mapNotNull { Crafting.plan(ctx.level, it, items, takeable) }
    val viable = MaterialLadder.byMaterial(plans, McItemCatalog) { plan ->
        MaterialLadder.best(plan.takes.keys.map { items[it].item.id }, McItemCatalog)
    }
    return viable.firstOrNull()
}

/**
 * Crafting materials are everything on hand: carried plus the whole shelf.
 */
fun carriedAndShelf(ctx: WorkContext): List<ItemStack>? {
    val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
    val carried = ctx.villager.inventory.items.toList()
    // Carried stacks come first, so plan slot indices below the inventory size point at the
    // villager and the rest point at the shelf.
    return carried + shelf.items.toList()
}

/**
 * Carried slots first, then the shelf — same order, same indices [carriedAndShelf] lists.
 * Everything must be in hand before anything moves, so a plan that has since lost an
 * ingredient leaves the villager untouched rather than half-spent.
 */
fun consumeCarriedAndShelf(ctx: WorkContext, plan: Crafting.Plan): Boolean {
    val inventory = ctx.villager.inventory
    val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return false
    val split = inventory.containerSize
    // Shelf slots are offset by the inventory size: with 8 carried slots, plan slot 10 is shelf
    // slot 2.
    fun at(slot: Int): ItemStack = if (slot < split) inventory.getItem(slot) else shelf.getItem(slot - split)

    if (!plan.takes.all { (slot, need) -> at(slot).count >= need }) return false

    for ((slot, need) in plan.takes) {
        if (slot < split) inventory.removeItem(slot, need) else shelf.removeItem(slot - split, need)
    }
    // Both containers are marked changed even when the plan took from only one of them.
    inventory.setChanged()
    shelf.setChanged()
    return true
}
