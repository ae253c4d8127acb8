/*
 * Chooses a librarian villager's next work task. If it carries an enchanted book, it walks that
 * book to a nearby shelf whose customer accepts it. Otherwise it makes one of its own trade-offer
 * books, but only if some customer would accept it. Customers come from Stations within the
 * configured deposit range, excluding its own station and any shelf the worker is currently
 * skipping. Making a book goes through WorkService.make, with takeCost as the step that removes
 * the mandatory librarian requirements from the work shelf.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.book.BookDelivery
import dev.garnorio.vaw.logic.book.BookCustomer
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.EnchantedBooks
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.matches
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

object Librarian : Job {
    private val BOOK = ItemRef("minecraft:enchanted_book", false)

    override fun holds(stack: ItemStack): Boolean = stack.`is`(Items.ENCHANTED_BOOK)

    override fun decide(ctx: WorkContext): Task? {
        val range = CoreConfig[CoreConfig.DEPOSIT_RANGE]
        val customers = Stations.bookCustomers(ctx.level, ctx.station, range, ctx.now)
            .filter { it.station != ctx.station.toPos() && !ctx.worker.skipped(it.shelf.toBlockPos(), ctx.now) }

        // Only the first carried book is considered; if no customer fits it, the method returns
        // null instead of falling back to making a new book.
        val hand = ctx.villager.inventory.items.firstOrNull { it.`is`(Items.ENCHANTED_BOOK) }
        if (hand != null) {
            val customer = customerFor(customers, hand) ?: return null
            val shelf = customer.shelf.toBlockPos()
            return WorkService.walk(ctx, shelf, Arrival.DeliverOne(shelf, Items.ENCHANTED_BOOK))
        }

        // Because the random order comes from ownBooks, different matching offers get picked over
        // repeated decisions; a book is only made when a customer already exists for it.
        val make = ownBooks(ctx).firstOrNull { customerFor(customers, it) != null } ?: return null
        return WorkService.make(ctx, make, false) { takeCost(ctx) }
    }

    private fun customerFor(customers: List<BookCustomer>, book: ItemStack) =
        BookDelivery.customers(customers, BOOK, { EnchantedBooks.fits(book, it) }).firstOrNull()

    /**
     * The enchanted books among her own trades that the config allows, in random order,
     * as copies.
     */
    private fun ownBooks(ctx: WorkContext): List<ItemStack> {
        val allowed = CoreConfig[CoreConfig.ALLOWED_ENCHANTMENTS]
        return ctx.villager.offers.map { it.result }
            .filter { it.`is`(Items.ENCHANTED_BOOK) && permitted(it, allowed) }
            .shuffled()
            .map { it.copy() } // the offers keep their own stacks
    }

    /** One undesired enchantment on the book is enough to keep it off the shelf. */
    private fun permitted(book: ItemStack, allowed: List<String>): Boolean {
        // A book with no stored enchantments, or an empty set of them, is never permitted; a "*"
        // entry in the config allows any enchantment.
        val stored = book.get(DataComponents.STORED_ENCHANTMENTS) ?: return false
        if (stored.isEmpty) return false
        if (allowed.contains("*")) return true
        return stored.keySet().all { holder ->
            val id = holder.unwrapKey().map { it.identifier().toString() }.orElse("")
            id in allowed
        }
    }

    /**
     * Takes the mandatory librarian requirements from the shelf; takes nothing unless
     * all of them are there.
     */
    private fun takeCost(ctx: WorkContext): Boolean {
        val reqs = Requirements.forProfession(Profession.LIBRARIAN) ?: return false
        val shelf = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return false
        val wanted: List<Pair<ItemRef, Int>> = reqs.groups
            .filter { it.mandatory }
            .flatMap { g -> g.allMembers.map { it to g.perUse(it) } }
        // Every requirement is checked before anything is taken. For example, needing 2 of an item
        // while the shelf holds 1 returns false with the shelf unchanged.
        if (wanted.any { (ref, n) -> shelf.count(ref) < n }) return false

        for ((ref, n) in wanted) {
            ShelfAccess.take(ctx.level, ctx.shelf, n, false) { it.matches(ref) }
        }
        return true
    }
}
