package dev.garnorio.vaw.client

import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.client.world.Swings
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.client.renderer.item.ItemStackRenderState
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemDisplayContext

/**
 * Extracts a villager's held item (consumable, held item, or working tool) into its render state
 * so it can be drawn in the main hand.
 */
object WorkingTools {

    val TOOL: RenderStateDataKey<ItemStackRenderState> = RenderStateDataKey.create { "vaw:working_tool" }
    val HAND: RenderStateDataKey<ToolHand> = RenderStateDataKey.create { "vaw:tool_hand" }

    /** Resolve the villager's held item into a renderable stack, or clear it when empty. */
    fun extract(villager: Villager, state: VillagerRenderState, partialTicks: Float) {
        // Priority: a held consumable wins over a held item, which wins over the working tool.
        // Empty stacks fall through to the next source.
        val stack = villager.getAttached(VawAttachments.HELD_CONSUMABLE)?.takeIf { !it.isEmpty }
            ?: villager.getAttached(VawAttachments.HELD_ITEM)?.takeIf { !it.isEmpty }
            ?: villager.getAttached(VawAttachments.WORKING_TOOL)

        // Clearing here keeps a stack set on an earlier extract from still being drawn.
        if (stack == null || stack.isEmpty) {
            state.setData(TOOL, null)
            return
        }

        // Reuses the ToolHand already stored on the state instead of allocating one per frame.
        val hand = state.getData(HAND) ?: ToolHand().also { state.setData(HAND, it) }
        hand.mainArm = villager.mainArm
        hand.swing = Swings.progress(villager, partialTicks)
        hand.carrying = villager.passengers.any { it is LivingEntity }

        // Matches the display transform to the main arm, so left-handed villagers hold the item in
        // the left hand.
        val context = if (hand.mainArm == HumanoidArm.LEFT) ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                      else ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
        // Reuses any existing ItemStackRenderState and updates it in place.
        state.setData(TOOL, (state.getData(TOOL) ?: ItemStackRenderState()).also {
            Minecraft.getInstance().itemModelResolver.updateForLiving(it, stack, context, villager)
        })
    }

    /** True when an extracted tool is shown: adult villagers with nothing in the vanilla held-item slot. */
    fun inHands(state: VillagerRenderState): Boolean {
        val tool = state.getData(TOOL) ?: return false
        // Babies get no tool, and a filled vanilla held-item slot hides the tool so two items are
        // never drawn.
        return !tool.isEmpty && !state.isBaby && state.heldItem.isEmpty
    }
}
