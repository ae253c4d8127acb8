package dev.garnorio.vaw.school

import dev.garnorio.vaw.data.English
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.school.TeacherBooks
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.network.Filterable
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.item.component.WrittenBookContent
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer
import java.util.Optional

/**
 * The items a teacher trades: vanilla written books whose pages hold the translated text of a
 * [TeacherBooks.Book].
 *
 * The book's id is stored in a custom-data tag, separate from the written-book component.
 */
object WikiBooks {
    /**
     * Written into every book as its author.
     */
    private const val AUTHOR = "The Village Teacher"

    /** Uses per trade offer. */
    private const val MAX_USES = 12

    /** Villager xp per trade, indexed by book level minus one. */
    private val XP = intArrayOf(1, 5, 10, 15, 30)

    private const val PRICE_MULTIPLIER = 0.05f

    /** A written book carrying the pages and id of [book]. */
    fun stack(book: TeacherBooks.Book): ItemStack {
        val stack = ItemStack(Items.WRITTEN_BOOK)

        // Page keys are numbered from 1 to book.pages inclusive; a book with zero pages gets an
        // empty page list.
        val pages = (1..book.pages).map {
            Filterable.passThrough(English.translatable(TeacherBooks.pageKey(book, it)))
        }
        // Generation 0 and resolved = true are fixed, so every fresh copy has the same component
        // and can be compared with an offer's result.
        stack.set(
            DataComponents.WRITTEN_BOOK_CONTENT,
            WrittenBookContent(Filterable.passThrough(book.title), AUTHOR, 0, pages, true),
        )
        // New copies are written under KEY only; OLD_KEY is only read.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(CompoundTag().apply { putString(KEY, book.id) }))

        return stack
    }

    /** Custom-data key holding the book id. */
    const val KEY = "vaw_book"

    /** Earlier key for the book id, still read so older copies are recognised. */
    const val OLD_KEY = "vaw_more_book"

    /** Which book an item is, however old its copy. */
    fun idOf(stack: ItemStack): String? {
        // Null when the item has no custom data at all.
        val tag = stack.get(DataComponents.CUSTOM_DATA)?.copyTag() ?: return null

        // KEY wins when both keys are present; null when neither is.
        return tag.getString(KEY).orElse(null) ?: tag.getString(OLD_KEY).orElse(null)
    }

    /**
     * Brings a teacher's book trades up to date: rewrites any book offer that no longer matches,
     * then adds the books its level unlocks that are not offered yet. Does nothing mid-trade.
     */
    fun stock(teacher: Villager) {
        // Offers are left unchanged while a player is trading with this villager.
        if (teacher.isTrading) return

        val offers = teacher.offers

        /*
         Offers for known books whose price or item differs from a fresh copy are replaced in
         place, keeping their uses.
         */
        repeat(offers.size) {
            val offer = offers[it]
            // Offers whose result has no id, or an id TeacherBooks.byId does not know, are left as
            // they are.
            val book = offer.result.let(::idOf)?.let(TeacherBooks::byId) ?: return@repeat
            // Only the count of the first cost is compared. The result must match a fresh copy
            // including components, so changed page text or title makes it wrong.
            val right =
                offer.itemCostB.isEmpty && offer.costA.count == book.emeralds &&
                    ItemStack.isSameItemSameComponents(offer.result, stack(book))

            if (!right) {
                // XP is indexed by level - 1, so book levels must be 1 to 5; level 3 gives 10 xp.
                offers[it] = MerchantOffer(
                    ItemCost(Items.EMERALD, book.emeralds),
                    Optional.empty(),
                    stack(book),
                    offer.uses,
                    MAX_USES,
                    XP[book.level - 1],
                    PRICE_MULTIPLIER,
                )
            }
        }

        // Books already on offer.
        val sold = offers.mapNotNull { it.result.let(::idOf) }.toSet()

        // Books up to the teacher's level, kept only where Profession.fromId resolves.
        TeacherBooks.upTo(teacher.villagerData.level) { Profession.fromId(it) != null }
            .filterNot { it.id in sold }
            .forEach {
            // Added offers start with no uses.
            offers.add(
                MerchantOffer(
                    ItemCost(Items.EMERALD, it.emeralds),
                    stack(it), MAX_USES, XP[it.level - 1], PRICE_MULTIPLIER,
                ),
            )
        }
    }
}
