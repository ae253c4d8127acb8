// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HoldingEntityRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/** Render state of a living entity that shows one held item. */
public class HoldingEntityRenderState extends LivingEntityRenderState {
    public final ItemStackRenderState heldItem = new ItemStackRenderState();
}
