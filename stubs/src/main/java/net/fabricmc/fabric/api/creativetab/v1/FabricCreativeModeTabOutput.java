// Stand-in for Fabric API's net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput: only what this project uses (see README).
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.List;

/** The stacks a creative tab shows, in order; listeners append to it. */
public class FabricCreativeModeTabOutput {
    private final List<ItemStack> stacks = new ArrayList<>();

    public void accept(ItemLike item) {
        stacks.add(new ItemStack(item));
    }

    public List<ItemStack> getStacks() {
        return stacks;
    }
}
