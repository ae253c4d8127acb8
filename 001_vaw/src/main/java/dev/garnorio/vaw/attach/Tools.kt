/*
 * Keeps a villager's two tool slots, a working tool in a shared attachment and a stowed tool in a
 * persistent attachment registered here, and moves stacks between them. Setters store copies, and
 * stow and unstow move a stack only into an empty slot, so neither call overwrites a tool. On
 * death both slots spill as items and are cleared.
 */
package dev.garnorio.vaw.attach

import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.world.Swinging
import dev.garnorio.vaw.world.VawEntityTypes
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry
import net.fabricmc.fabric.api.attachment.v1.AttachmentType
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack

/** Public face over the tool attachments. */
object Tools {

    /** The tool lying put away, distinct from whatever the villager works with. */
    val STOWED_TOOL: AttachmentType<ItemStack> = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("vaw", "stowed_tool"),
    ) { builder ->
        builder.persistent(ItemStack.OPTIONAL_CODEC)
    }

    /**
     * Calling this loads the object, which registers STOWED_TOOL; check throws
     * IllegalStateException if its namespace is not vaw.
     */
    fun init() = check(STOWED_TOOL.identifier().namespace == "vaw")

    fun working(villager: Villager): ItemStack =
        villager.getAttached(VawAttachments.WORKING_TOOL) ?: ItemStack.EMPTY

    fun stowed(villager: Villager): ItemStack =
        villager.getAttached(STOWED_TOOL) ?: ItemStack.EMPTY

    /** All carried tools — what death spills to the floor. */
    fun held(villager: Villager): List<ItemStack> =
        listOf(working(villager), stowed(villager)).filterNot { it.isEmpty }

    /**
     * An empty stack clears the slot instead of being stored; any other stack is copied, so later
     * changes to the caller's stack do not reach the attachment.
     */
    fun setWorking(villager: Villager, tool: ItemStack) {
        if (tool.isEmpty) villager.removeAttached(VawAttachments.WORKING_TOOL)
        else villager.setAttached(VawAttachments.WORKING_TOOL, tool.copy())
    }

    fun swing(villager: Villager) {
        if (working(villager).isEmpty) return
        // Only the VawEntityTypes.VILLAGER type or a type listed in VawApi.toolSwingTypes swings;
        // any other type returns quietly.
        if (villager.type != VawEntityTypes.VILLAGER && villager.type !in VawApi.toolSwingTypes) return
        Swinging.mainHand(villager)
    }

    fun stow(villager: Villager) {
        val tool = working(villager)
        // With a working pickaxe and a stowed axe nothing moves, so the axe is kept.
        if (tool.isEmpty || !stowed(villager).isEmpty) return
        villager.removeAttached(VawAttachments.WORKING_TOOL)
        villager.setAttached(STOWED_TOOL, tool)
    }

    fun setStowed(villager: Villager, tool: ItemStack) {
        if (tool.isEmpty) villager.removeAttached(STOWED_TOOL)
        else villager.setAttached(STOWED_TOOL, tool.copy())
    }

    fun unstow(villager: Villager) {
        val tool = stowed(villager)
        if (tool.isEmpty || !working(villager).isEmpty) return
        villager.removeAttached(STOWED_TOOL)
        villager.setAttached(VawAttachments.WORKING_TOOL, tool)
    }

    fun dropOnDeath(villager: Villager, level: ServerLevel) {
        // Copies are dropped before both slots are cleared; held skips empty stacks.
        for (tool in held(villager)) villager.spawnAtLocation(level, tool.copy())
        villager.removeAttached(VawAttachments.WORKING_TOOL)
        villager.removeAttached(STOWED_TOOL)
    }
}
