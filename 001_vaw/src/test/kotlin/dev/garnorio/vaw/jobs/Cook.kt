/*
 * Registers an add-on profession, the cook, when the object is first accessed, for example through
 * `Cook.ID` or `Cook.LARDER`. The init block first registers the larder block and then a
 * point-of-interest type over every state of that block. It then registers a villager profession
 * that claims that point of interest, and finally an `AddOns` entry. That entry passes this object
 * as both the pantry rule and the uniform rule. The pantry methods cap the larder at two bread.
 * The uniform methods pick a bare-headed villager bound to the station and move one helmet from
 * the carried stack onto its head.
 */
package dev.garnorio.vaw.jobs

import com.google.common.collect.ImmutableSet
import dev.garnorio.vaw.addon.AddOnApi
import dev.garnorio.vaw.addon.AddOns
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.WorkContext
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import net.minecraft.core.BlockPos
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.entity.BarrelBlockEntity
import net.minecraft.world.phys.AABB

/**
 * An add-on profession for tests, registered once per JVM as an add-on registers one: the cook,
 * whose job site is a larder (a container), whose pantry takes up to two bread, and who wears a
 * leather helmet brought to it.
 */
@OptIn(AddOnApi::class)
object Cook : PantryRule, Uniform {
    /**
     * Used as the id of the profession, of its point-of-interest type and of the `AddOns` entry.
     */
    val ID = "vaw_test:cook"
    /**
     * Id of the larder block; test sites place a block by this id as the cook's station.
     */
    val LARDER = "vaw_test:larder"

    init {
        // The properties carry the same id as the registry entry, so the block's own key matches
        // where it is registered.
        val larder = Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(LARDER),
            Larder(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.parse(LARDER)))))
        val site = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.parse(ID))
        // Every possible state of the larder counts as this point of interest, with one ticket and
        // a valid range of 1.
        PoiTypes.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, site, larder.stateDefinition.possibleStates.toSet(), 1, 1)
        // Both the held and the acquirable job-site predicates match the larder's
        // point-of-interest key, and the trade map is empty.
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, Identifier.parse(ID), VillagerProfession(
            Component.translatable("cook"), { it.`is`(site) }, { it.`is`(site) }, ImmutableSet.of(), ImmutableSet.of(), null, Int2ObjectOpenHashMap(),
        ))
        // The job's `decide` always returns null; the rules this object supplies go in as `pantry`
        // and `uniform`.
        AddOns.register(ID, object : Job {
            override fun decide(ctx: WorkContext) = null
        }, pantry = this, uniform = this)
    }

    /**
     * Only bread is accepted, whatever the station or level.
     */
    override fun accepts(level: ServerLevel, station: BlockPos, stack: ItemStack) = stack.`is`(Items.BREAD)

    /**
     * Every accepted stack is capped at two, which is why `HandOffTest` expects exactly `2
     * minecraft:bread` in the larder.
     */
    override fun most(level: ServerLevel, station: BlockPos, stack: ItemStack) = 2

    /**
     * Returns null for anything but a leather helmet. Otherwise it returns the first villager
     * within the station's block inflated by 8 (a 17×17×17 box) whose bound job site is this
     * station and whose head slot is empty.
     */
    override fun wearer(level: ServerLevel, station: BlockPos, stack: ItemStack): LivingEntity? =
        if (!stack.`is`(dev.garnorio.vaw.StandInWorld.item("leather_helmet"))) null
        else level.getEntitiesOfClass(Villager::class.java, AABB(station).inflate(8.0)) {
            BindingService.jobSite(it, level) == station && it.getItemBySlot(EquipmentSlot.HEAD).isEmpty
        }.firstOrNull()

    /**
     * `split(1)` takes one item out of the carried stack itself, so the caller's stack shrinks by
     * one. Anything already in the head slot is replaced, and the result is always true.
     */
    override fun putOn(wearer: LivingEntity, stack: ItemStack): Boolean {
        wearer.setItemSlot(EquipmentSlot.HEAD, stack.split(1))
        return true
    }

    /**
     * The block entity is a barrel's, so the larder's block entity can be read as a `Container`,
     * as `HandOffTest` does.
     */
    private class Larder(properties: BlockBehaviour.Properties) : BaseEntityBlock(properties) {
        override fun newBlockEntity(pos: BlockPos, state: BlockState) = BarrelBlockEntity(pos, state)
    }
}
