/*
 * Checks how a villager's station is linked to the blocks and entities around it. After a few
 * ticks, VawApi.advancements.workerAt must return the weaponsmith for the shelf east of its
 * station, the chest west of it and the armour stand north of it. A bound stand also shows its
 * arms. The second test sets up two conflicts: a station between two shelves, and one shelf beside
 * two stations. It expects each farmer to show the shelf as its error icon.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.signal.ErrorIcon
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BindingTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    @Test
    fun `a villager binds its station to the shelf beside it, its chest and its armour stand`() {
        world.place(site, "grindstone")
        world.place(site.east(), "oak_shelf")
        world.place(site.offset(-1, 0, 0), "chest")
        val stand = world.spawn(EntityType.ARMOR_STAND.create(world.level, null)!!, site.offset(0, 0, -1))
        val smith = world.villager(site.offset(0, 0, 2), "weaponsmith", site)
        world.tick(5)
        val advancements = VawApi.advancements!!
        assertSame(smith, advancements.workerAt(world.level, site.east()))
        assertSame(smith, advancements.workerAt(world.level, site.offset(-1, 0, 0)))
        assertSame(smith, advancements.workerAt(world.level, site.offset(0, 0, -1)))
        assertTrue(stand.isShowArms)
    }

    @Test
    fun `two shelves beside a station, or one shelf beside two stations, are signalled with the shelf`() {
        world.place(site, "composter")
        world.place(site.east(), "oak_shelf")
        world.place(site.offset(-1, 0, 0), "oak_shelf")
        val farmer = world.villager(site.offset(0, 0, 2), "farmer", site)
        val other = BlockPos(10, 64, 0)
        world.place(other, "composter")
        world.place(other.east(), "oak_shelf")
        // The barrel two blocks east of the second composter is also beside the shelf at
        // other.east(), so that shelf touches two stations.
        world.place(other.offset(2, 0, 0), "barrel")
        val sharing = world.villager(other.offset(0, 0, 2), "farmer", other)
        world.tick(25)
        assertEquals(Items.OAK_SHELF, ErrorIcon.shownIcon(farmer)?.itemStack?.item)
        assertEquals(Items.OAK_SHELF, ErrorIcon.shownIcon(sharing)?.itemStack?.item)
    }
}
