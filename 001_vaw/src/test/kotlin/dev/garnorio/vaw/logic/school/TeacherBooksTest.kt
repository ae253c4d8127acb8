/*
 * Tests the teacher's book list: `TeacherBooks.upTo` adds books by level and keeps add-on books
 * only when the predicate accepts their profession. `pageKey` builds translation keys, and `byId`
 * returns `null` for unknown ids.
 */
package dev.garnorio.vaw.logic.school

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TeacherBooksTest {
    @Test
    fun `a teacher offers the books up to its level, add-on books only for professions that are driven`() {
        assertEquals(listOf("getting_started", "shelves", "indicators"), TeacherBooks.upTo(1) { true }.map { it.id })
        val all = TeacherBooks.upTo(5) { it == "vaw_more:chef" }.map { it.id }
        // At level 5, with only the chef driven, 19 books are offered and the chef book is last.
        assertEquals(19, all.size)
        assertEquals("chef", all.last())
        assertEquals("book.vaw.shelves.page2", TeacherBooks.pageKey(TeacherBooks.byId("shelves")!!, 2))
        assertNull(TeacherBooks.byId("nonsense"))
    }
}
