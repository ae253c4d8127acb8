/*
 * Holds a fixed, unchangeable catalogue of teaching booklets and answers lookups against it. In
 * every entry, the level and the emerald count are equal and run from one to five, and an entry
 * may carry a profession tag. upTo filters the catalogue by a level ceiling, asking a
 * caller-supplied predicate only about tagged books. byId finds one entry, and pageKey builds the
 * text key for one page of a book.
 */
package dev.garnorio.vaw.logic.school

/**
 * The fixed booklet library. [Book.profession] gates non-core books on the booktaker carrying that profession.
 */
object TeacherBooks {

    /**
     * The id is matched by byId and embedded in pageKey, so ids must stay unique across ALL.
     */
    data class Book(
        val id: String,
        val title: String,
        val pages: Int,
        val level: Int,
        val emeralds: Int,
        /** Null for a core book; otherwise the profession the booktaker must carry to get it. */
        val profession: String? = null,
    )

    /**
     * Entries are listed in ascending level order, and upTo's filter keeps that order. Only the
     * last three level-5 books carry a profession. For example, upTo(2) with a predicate that
     * always answers false yields the six level-1 and level-2 books.
     */
    val ALL: List<Book> = listOf(
        Book("getting_started", "Getting Started", pages = 4, level = 1, emeralds = 1),
        Book("shelves", "Shelves", pages = 3, level = 1, emeralds = 1),
        Book("indicators", "The Icon Above Its Head", pages = 4, level = 1, emeralds = 1),

        Book("logistics", "Deliveries and Storage", pages = 4, level = 2, emeralds = 2),
        Book("productivity", "Busy Hands", pages = 4, level = 2, emeralds = 2),
        Book("infirmary", "The Infirmary", pages = 4, level = 2, emeralds = 2),

        Book("farmer", "The Farmer", pages = 4, level = 3, emeralds = 3),
        Book("fisherman", "The Fisherman", pages = 3, level = 3, emeralds = 3),
        Book("butcher", "The Butcher", pages = 4, level = 3, emeralds = 3),
        Book("shepherd", "The Shepherd", pages = 3, level = 3, emeralds = 3),
        Book("leatherworker", "The Leatherworker", pages = 3, level = 3, emeralds = 3),

        Book("cartographer", "The Cartographer", pages = 2, level = 4, emeralds = 4),
        Book("cleric", "The Cleric", pages = 4, level = 4, emeralds = 4),
        Book("librarian", "The Librarian", pages = 4, level = 4, emeralds = 4),
        Book("fletcher", "The Fletcher", pages = 3, level = 4, emeralds = 4),
        Book("armorer", "The Armorer", pages = 3, level = 4, emeralds = 4),

        Book("toolsmith", "The Toolsmith", pages = 3, level = 5, emeralds = 5),
        Book("weaponsmith", "The Weaponsmith", pages = 3, level = 5, emeralds = 5),
        Book("chef", "The Chef", pages = 4, level = 5, emeralds = 5, profession = "vaw_more:chef"),
        Book("beekeeper", "The Beekeeper", pages = 4, level = 5, emeralds = 5, profession = "vaw_more:beekeeper"),
        Book("lumberjack", "The Lumberjack", pages = 3, level = 5, emeralds = 5, profession = "vaw_more:lumberjack"),
    )

    /** Teaching levels 1..[level], crossed with what the booktaker carries. */
    fun upTo(level: Int, driven: (String) -> Boolean): List<Book> =
        ALL.filter { it.level <= level && (it.profession == null || driven(it.profession)) }

    /**
     * Scans ALL linearly and returns null for any id not in the catalogue.
     */
    fun byId(id: String): Book? = ALL.firstOrNull { it.id == id }

    /** `book.vaw.<bookId>.page<n>`. */
    fun pageKey(book: Book, page: Int): String = "book.vaw.${book.id}.page$page"
}
