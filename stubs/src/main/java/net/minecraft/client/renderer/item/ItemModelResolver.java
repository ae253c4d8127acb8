// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: only what this project uses (see README).
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Turns item stacks into item render states. Without models to bake, each non-empty stack gets
 * one layer, and the stack's item is its identity.
 */
public class ItemModelResolver {
    /** Adds the layers for {@code stack} to {@code state}, after any already there. */
    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 ClientLevel level, ItemOwner owner, int seed) {
        if (stack.isEmpty()) return;
        state.appendModelIdentityElement(stack.getItem());
        state.appendModelIdentityElement(displayContext);
        state.newLayer();
    }

    /** Replaces the contents of {@code state} with {@code stack}. */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 ClientLevel level, ItemOwner owner, int seed) {
        state.clear();
        appendItemLayers(state, stack, displayContext, level, owner, seed);
    }

    /** {@link #updateForTopItem} for a stack held by {@code entity}, in its level. */
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                LivingEntity entity) {
        ClientLevel level = entity.level() instanceof ClientLevel client ? client : null;
        ItemOwner owner = entity instanceof ItemOwner itemOwner ? itemOwner : null;
        updateForTopItem(state, stack, displayContext, level, owner, entity.getId());
    }
}
