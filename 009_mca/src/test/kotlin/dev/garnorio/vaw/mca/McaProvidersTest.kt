/*
 * Checks what the MCA part answers the core through VawApi once started: productivity from mood,
 * diet, parents, school attendance and bedtime breeding. It also checks the hooks the part adds:
 * tool swings and the error icon for MCA's villager types, the part's advancements on a data
 * reload, and uniform hats re-rolling clothes. Providers are fetched with !!, so a provider that
 * was never registered fails its test with a NullPointerException.
 */
package dev.garnorio.vaw.mca

import com.google.gson.JsonParser
import dev.garnorio.vaw.api.Breeding
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.signal.ErrorIcon
import net.conczin.mca.entity.ai.Traits
import net.conczin.mca.entity.ai.relationship.AgeState
import net.conczin.mca.resources.ClothingList
import net.conczin.mca.server.world.data.FamilyTreeNode
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.tags.ItemTags
import net.minecraft.tags.TagLoader
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** What the MCA part answers the core through [VawApi], once started, and the hooks it joins into MCA. */
class McaProvidersTest {
    /**
     * Each test instance builds its villagers in a level of its own.
     */
    private val level = McaWorld.level()

    @Test
    fun `the diet, mood productivity, family and school providers answer the core`() {
        val child = McaWorld.villager(level)
        // A vanilla villager, used to show that the providers answer null for non-MCA villagers.
        val plain = EntityType.VILLAGER.create(level, null)!!

        // At the best mood the whole configured spread (0.6 in the test's file) is added.
        child.villagerBrain.moodValue = 40
        // The 0.5 base plus the 0.6 spread gives 1.1. The tolerance absorbs floating-point error.
        assertEquals(1.1, VawApi.productivityProvider!!.productivity(child, 0.5)!!, 1e-9)
        assertNull(VawApi.productivityProvider!!.productivity(plain, 0.5))

        // Binding cod into FISHES makes it fish. Before any trait, the diet provider has no
        // opinion and answers null.
        BuiltInRegistries.ITEM.bindTag(ItemTags.FISHES, listOf(Items.COD))
        assertNull(VawApi.dietProvider!!.eats(child, ItemStack(Items.COD)))
        child.traits.addTrait(Traits.VEGETARIAN)
        // Once the child is vegetarian, fish is refused while bread is still eaten.
        assertEquals(false, VawApi.dietProvider!!.eats(child, ItemStack(Items.COD)))
        assertEquals(true, VawApi.dietProvider!!.eats(child, ItemStack(Items.BREAD)))

        val (father, mother) = UUID.randomUUID() to UUID.randomUUID()
        // Without a family entry there are no parents to report.
        assertNull(VawApi.familyProvider!!.parents(child))
        child.relationships.familyEntry = FamilyTreeNode(father, mother)
        assertEquals(setOf(father, mother), VawApi.familyProvider!!.parents(child))

        val school = VawApi.schoolProvider!!
        // The lambda sets each AgeState in declaration order before asking, so the first two do
        // not attend, the next two do, and the last gets null.
        assertEquals(listOf(false, false, true, true, null),
            AgeState.entries.map { child.ageState = it; school.attends(child) })
        assertNull(school.attends(plain))
    }

    @Test
    fun `only married pairs conceive at bedtime, and MCA's own procreation yields to bedtime breeding`() {
        // Three MCA villagers, of which only wife and husband get married.
        val (wife, husband, stranger) = List(3) { McaWorld.villager(level) }
        wife.relationships.marry(husband.uuid)
        // As the after-work Bedtime asks.
        val breeding = VawApi.breedingProvider!!
        // A stranger paired with a married villager is refused; the married pair conceives and the
        // wife starts gestating.
        assertEquals(Breeding.REFUSED, breeding.breed(level, stranger, husband))
        assertEquals(Breeding.CONCEIVED, breeding.breed(level, wife, husband))
        assertTrue(wife.relationships.pregnancy.isGestating)
        // A pair of vanilla villagers is NOT_MINE, leaving them to whoever else breeds them.
        assertEquals(Breeding.NOT_MINE, breeding.breed(level, EntityType.VILLAGER.create(level, null)!!, EntityType.VILLAGER.create(level, null)!!))

        // VillageProcreationMixin cancels MCA's pass unless villages still procreate per minute.
        assertTrue(McaBreeding.procreatesPerMinute())
        VawApi.enableBedtimeBreeding()
        // Once bedtime breeding is enabled, villages no longer procreate per minute.
        assertFalse(McaBreeding.procreatesPerMinute())
    }

    @Test
    fun `MCA's villagers, of its own types, swing their working tools and may show their signal at work`() {
        val villager = McaWorld.villager(level)
        Tools.setWorking(villager, ItemStack(Items.IRON_SWORD))
        Tools.swing(villager)
        // Setting a working tool and swinging it makes the MCA villager swing like a vanilla one.
        assertTrue(villager.swinging)
        villager.brain.setActiveActivity(Activity.WORK)
        // At WORK, the error icon is allowed for MCA's villager type.
        assertTrue(ErrorIcon.allowedFor(villager))
    }

    @Test
    fun `with single player on, a data reload loads the part's advancements, whose load conditions are an array`() {
        VillageAdvancements.loadForTesting = true
        // The finally block resets the flag even when the count assertion fails.
        try {
            val server = MinecraftServer()
            server.reloadResources()
            // Exactly four advancements carry the vaw_mca namespace after the reload.
            assertEquals(4, server.advancements.allAdvancements.count { it.id().namespace == "vaw_mca" })
        } finally {
            VillageAdvancements.loadForTesting = false
        }
    }

    @Test
    fun `a uniform hat re-rolls the clothes`() {
        // The hat item is registered under vaw_more before the uniforms tag is bound from the test
        // resource file.
        val hat = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("vaw_more", "chef_hat"),
            Item(Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_more", "chef_hat")))))
        val tag = javaClass.getResource("/data/vaw_mca/tags/item/uniforms.json")!!.readText()
        TagLoader.bind(BuiltInRegistries.ITEM, mapOf(McaUniforms.UNIFORMS.location() to listOf(JsonParser.parseString(tag).asJsonObject)))
        val villager = McaWorld.villager(level)
        // The villager starts as "farmer", so any re-roll shows as a change.
        villager.clothes = "farmer"
        // Its profession's pool holds the uniform alone.
        ClothingList.getInstance().getPool(villager).entries.clear()
        // A pool holding only "uniform" at weight 1 means any re-roll must land on it.
        ClothingList.getInstance().getPool(villager).add("uniform", 1f)

        // UniformClothesMixin, once the head slot changed.
        fun wear(item: Item) {
            val stack = ItemStack(item)
            villager.setItemSlot(EquipmentSlot.HEAD, stack)
            // The hook is called with a map of the changed slots, as after a head-slot change.
            McaUniforms.equipmentChanged(villager, mapOf(EquipmentSlot.HEAD to stack))
        }
        wear(Items.LEATHER_HELMET)
        // A leather helmet is not a uniform, so the clothes stay unchanged.
        assertEquals("farmer", villager.clothes)
        wear(hat)
        assertEquals("uniform", villager.clothes)
    }
}
