// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModel: only what this project uses (see README).
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4fc;

/** A baked item model: fills an item render state for a stack. */
public interface ItemModel {
    void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver,
                ItemDisplayContext displayContext, ClientLevel level, ItemOwner owner, int seed);

    /** An item model as read from JSON, before baking. */
    interface Unbaked extends ResolvableModel {
        MapCodec<? extends Unbaked> type();

        ItemModel bake(BakingContext context, Matrix4fc transformation);
    }

    /** What baking has at hand. Nothing the mod reads. */
    final class BakingContext {
    }
}
