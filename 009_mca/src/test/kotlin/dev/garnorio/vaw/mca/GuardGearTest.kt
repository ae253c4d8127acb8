package dev.garnorio.vaw.mca

import net.conczin.mca.entity.ai.RangedWeaponHelper
import net.conczin.mca.registry.ProfessionsMCA
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A guard's gear, through the hooks the part's mixins call, in the order they call them. */
class GuardGearTest {
    private val level = McaWorld.level()

    @Test
    fun `guards wear only what they carry and it wears out`() {
        val guard = McaWorld.villager(level, ProfessionsMCA.GUARD)
        val sword = ItemStack(Items.IRON_SWORD)
        guard.inventory.setItem(0, sword)
        // EquipmentTaskMixin: MCA hands out fresh kit; the guard wears its own sword and no helmet.
        for ((slot, offered) in listOf(EquipmentSlot.MAINHAND to Items.IRON_SWORD, EquipmentSlot.HEAD to Items.LEATHER_HELMET)) {
            guard.setItemSlot(slot, GuardEquipment.onlyWhatIsCarried(guard, slot, ItemStack(offered)))
        }
        assertSame(sword, guard.getItemBySlot(EquipmentSlot.MAINHAND))
        assertTrue(guard.getItemBySlot(EquipmentSlot.HEAD).isEmpty)

        // GuardHitMixin: only hits that landed wear the sword, which breaks in the guard's pack.
        val zombie = EntityType.ZOMBIE.create(level, null)!!
        GuardWear.hit(guard, guard.mainHandItem, zombie, false)
        assertEquals(0, sword.damageValue)
        repeat(250) { GuardWear.hit(guard, guard.mainHandItem, zombie, true) }
        assertEquals(0, guard.inventory.countItem(Items.IRON_SWORD))
    }

    @Test
    fun `a loaded guard wears the very stacks it carries`() {
        val guard = McaWorld.villager(level, ProfessionsMCA.GUARD)
        val helmets = listOf(ItemStack(Items.LEATHER_HELMET), ItemStack(Items.LEATHER_HELMET))
        helmets.forEachIndexed(guard.inventory::setItem)
        guard.setItemSlot(EquipmentSlot.HEAD, helmets[1].copy())
        guard.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.IRON_SWORD))

        GuardWear.loaded(guard)

        assertSame(helmets[0], guard.getItemBySlot(EquipmentSlot.HEAD))
        // Nothing carried matches the sword, so it is left as it was.
        assertEquals(Items.IRON_SWORD, guard.mainHandItem.item)
    }

    @Test
    fun `archers shoot the arrows they carry`() {
        val archer = McaWorld.villager(level, ProfessionsMCA.ARCHER)
        val bow = ItemStack(Items.BOW)
        archer.inventory.setItem(0, bow)
        archer.inventory.addItem(ItemStack(Items.ARROW, 2))
        archer.setItemSlot(EquipmentSlot.MAINHAND, bow)

        // As GuardGearMixin runs around performRangedAttack, getProjectile included.
        fun shoot(): Boolean {
            if (GuardArrows.outOfArrows(archer)) return false
            val weapon = archer.getItemInHand(RangedWeaponHelper.getWeaponHoldingHand(archer)!!)
            // What MCA is given to shoot, and then spends.
            assertTrue(GuardArrows.projectile(archer, weapon)!!.`is`(Items.ARROW))
            GuardArrows.projectile(archer, weapon)?.let { GuardArrows.loosed(archer, it) }
            GuardWear.shot(archer)
            return true
        }

        assertEquals(listOf(true, true, false), List(3) { shoot() })
        assertEquals(0, archer.inventory.countItem(Items.ARROW))
        assertEquals(2, bow.damageValue)
        // Out of arrows, the bow goes back into the pack.
        assertTrue(archer.mainHandItem.isEmpty)
        assertEquals(1, archer.inventory.countItem(Items.BOW))
    }
}
