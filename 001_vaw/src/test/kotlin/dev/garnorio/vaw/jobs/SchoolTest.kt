package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.school.WikiBooks
import dev.garnorio.vaw.world.Seats
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LecternBlock
import net.minecraft.world.level.block.entity.LecternBlockEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SchoolTest {
    private val lectern = BlockPos(0, 64, 0)

    /** A librarian at a lectern facing south with a writable book, a bench and a child, after two seconds. */
    private fun school(prepare: StandInWorld.() -> Unit = {}): Triple<StandInWorld, Villager, Villager> {
        val w = StandInWorld()
        for (x in -6..6) for (z in -6..6) w.place(BlockPos(x, 63, z), "stone")
        w.place(lectern, Blocks.LECTERN, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.SOUTH).setValue(LecternBlock.HAS_BOOK, true))
        (w.level.getBlockEntity(lectern) as LecternBlockEntity).book = ItemStack(Items.WRITABLE_BOOK)
        w.place(BlockPos(0, 64, 4), "oak_stairs")
        w.prepare()
        val teacher = w.villager(BlockPos(4, 64, -4), "librarian", lectern)
        val child = w.villager(BlockPos(-4, 64, 6)).also { it.setAge(-24000) }
        w.tick(40)
        return Triple(w, teacher, child)
    }

    @Test
    fun `a librarian teaches before its lectern and sells guide books, and a child takes a seat`() {
        val (w, teacher, child) = school()
        assertTrue(teacher.blockPosition() in listOf(BlockPos(-1, 64, 1), BlockPos(0, 64, 1), BlockPos(1, 64, 1)))
        assertEquals(Direction.NORTH.toYRot(), teacher.yRot)
        // Besides the game's trade (an enchanted book), the guide books.
        val books = { teacher.offers.filter { WikiBooks.idOf(it.result) != null } }
        assertEquals(listOf("getting_started", "shelves", "indicators"), books().map { WikiBooks.idOf(it.result) })
        assertTrue(Seats.seated(child))
        // A master teacher sells every core book; those of professions no mod drives stay out.
        teacher.villagerData = teacher.villagerData.withLevel(5)
        w.tick(20)
        assertEquals(18, books().size)
        // Every page of every book on offer reads as English, not as its key.
        val pages = books().flatMap { it.result.get(DataComponents.WRITTEN_BOOK_CONTENT)!!.pages() }
        assertTrue(pages.none { it.get(false).string.startsWith("book.vaw.") })

        w.level.dayTime = 4400 // school is out
        w.tick()
        assertFalse(Seats.seated(child))
    }

    @Test
    fun `a lectern with a shelf beside it is no school`() {
        val (_, teacher, child) = school { place(lectern.offset(-1, 0, 0), "oak_shelf") }
        assertTrue(teacher.offers.none { WikiBooks.idOf(it.result) != null })
        assertFalse(Seats.seated(child))
    }
}
