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

/** The villager's tools: the one working tool held in hand, and a stowed tool kept aside. */
object Tools {
    /** The stowed tool. Persistent. */
    val STOWED_TOOL: AttachmentType<ItemStack> =
        AttachmentRegistry.create(Identifier.fromNamespaceAndPath("vaw", "stowed_tool")) { b ->
            b.persistent(ItemStack.OPTIONAL_CODEC)
        }

    /**
     * Calling this loads the object, which registers STOWED_TOOL.
     */
    fun init() { check(STOWED_TOOL.identifier().namespace == "vaw") }

    fun working(villager: Villager): ItemStack =
        villager.getAttached(VawAttachments.WORKING_TOOL) ?: ItemStack.EMPTY

    fun stowed(villager: Villager): ItemStack =
        villager.getAttached(STOWED_TOOL) ?: ItemStack.EMPTY

    /**
     * The working tool comes first, then the stowed one, and empty slots are left out, so this
     * holds zero to two stacks.
     */
    fun held(villager: Villager): List<ItemStack> =
        listOf(working(villager), stowed(villager)).filterNot(ItemStack::isEmpty)

    /** Sets the working tool: a copy goes to hand, empty clears the slot. */
    fun setWorking(villager: Villager, tool: ItemStack) {
        // Storing a copy keeps later changes to the caller's stack out of the hand.
        if (tool.isEmpty) villager.removeAttached(VawAttachments.WORKING_TOOL)
        else villager.setAttached(VawAttachments.WORKING_TOOL, tool.copy())
    }

    /** One main-hand swing, only with a working tool and only for the mod's villager type or a
     *  configured tool-swinging type. */
    fun swing(villager: Villager) {
        if (working(villager).isEmpty) return
        // Any type other than the mod's villager must be listed in VawApi.toolSwingTypes.
        if (villager.type != VawEntityTypes.VILLAGER && villager.type !in VawApi.toolSwingTypes) return
        Swinging.mainHand(villager)
    }

    /** Stow mechanics: working tool to the stowed slot, only if that slot is free. */
    fun stow(villager: Villager) {
        val tool = working(villager)
        // An occupied stowed slot is never overwritten, so no tool is lost, and the same stack is
        // moved.
        if (tool.isEmpty || !stowed(villager).isEmpty) return
        villager.removeAttached(VawAttachments.WORKING_TOOL)
        villager.setAttached(STOWED_TOOL, tool)
    }

    /** Unstow mechanics: stowed tool back to hand, only if the hand is free. */
    fun unstow(villager: Villager) {
        val tool = stowed(villager)
        // The hand is likewise never overwritten by unstowing.
        if (tool.isEmpty || !working(villager).isEmpty) return
        villager.removeAttached(STOWED_TOOL)
        villager.setAttached(VawAttachments.WORKING_TOOL, tool)
    }

    /** Drop all held tools at the villager on death and clear both slots. */
    fun dropOnDeath(villager: Villager, level: ServerLevel) {
        // Drops are taken before the slots are cleared, since held reads both attachments.
        for (tool in held(villager)) villager.spawnAtLocation(level, tool.copy())
        villager.removeAttached(VawAttachments.WORKING_TOOL)
        villager.removeAttached(STOWED_TOOL)
    }
}
