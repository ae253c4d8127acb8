package dev.garnorio.vaw.brain

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.book.BookCustomer
import dev.garnorio.vaw.logic.book.BookDelivery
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

/**
 * Librarian work: delivering enchanted books to customers' shelves, and
 * making an offered book from shelf materials when a customer wants one.
 */
object Librarian : Job {
    override fun holds(stack: ItemStack): Boolean = stack.`is`(Items.ENCHANTED_BOOK)

    override fun decide(ctx: WorkContext): Task? {
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE).toInt()
        val customers = Stations.bookCustomers(ctx.level, ctx.station, range, ctx.now)
            .filter { it.station != ctx.station.toPos() && !ctx.worker.skipped(it.shelf.toBlockPos(), ctx.now) }
        // A carried book is delivered before any new one is made. If no customer fits it, nothing
        // is done this round.
        ctx.villager.inventory.items.firstOrNull { it.`is`(Items.ENCHANTED_BOOK) }?.let { book ->
            val customer = customerFor(customers, book) ?: return null
            return WorkService.walk(
                ctx, customer.shelf.toBlockPos(),
                Arrival.DeliverOne(customer.shelf.toBlockPos(), Items.ENCHANTED_BOOK),
            )
        }
        // Only makes a book that some current customer would accept. The shuffle spreads choices
        // across equally fitting offers.
        val book = ownBooks(ctx).firstOrNull { customerFor(customers, it) != null } ?: return null
        return WorkService.make(ctx, book, false) { takeCost(ctx) }
    }

    /** The first customer the book fits. */
    private fun customerFor(customers: List<BookCustomer>, book: ItemStack): BookCustomer? =
        BookDelivery.customers(customers, BOOK, { EnchantedBooks.fits(book, it) }).firstOrNull()

    /**
     * The villager's own offered books that pass the configured enchantment
     * allow-list, shuffled.
     */
    private fun ownBooks(ctx: WorkContext): List<ItemStack> {
        val allowed = CoreConfig.get(CoreConfig.ALLOWED_ENCHANTMENTS)
        return ctx.villager.offers
            .map { it.result }
            .filter { it.`is`(Items.ENCHANTED_BOOK) && permitted(it, allowed) }
            .shuffled()
            .map { it.copy() }
    }

    /** True when [book] carries at least one enchantment, and every one is in [allowed] (or [allowed] holds "*"). */
    private fun permitted(book: ItemStack, allowed: List<String>): Boolean {
        val enchantments = book.get(DataComponents.STORED_ENCHANTMENTS) ?: return false
        // A book with no stored enchantments is never permitted, even with "*".
        if (enchantments.isEmpty) return false
        if ("*" in allowed) return true
        return enchantments.keySet().all { holder ->
            val id = holder.unwrapKey().map { it.identifier().toString() }.orElse("")
            id in allowed
        }
    }

    /** Consume the mandatory requirement inputs from the held shelf (false if short). */
    private fun takeCost(ctx: WorkContext): Boolean {
        // Without a librarian requirement set or a readable shelf, no book can be paid for.
        val set = Requirements.forProfession(Profession.LIBRARIAN) ?: return false
        val contents = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return false
        val cost = set.groups.filter { it.mandatory }
            .flatMap { group -> group.allMembers.map { it to group.perUse(it) } }
        // All needs are checked against one snapshot before taking, so a shortfall takes nothing.
        if (cost.any { (ref, need) -> contents.count(ref) < need }) return false
        for ((ref, need) in cost) {
            ShelfAccess.take(ctx.level, ctx.shelf, need, false) { it.matches(ref) }
        }
        return true
    }

    private val BOOK = ItemRef("minecraft:enchanted_book", false)
}
