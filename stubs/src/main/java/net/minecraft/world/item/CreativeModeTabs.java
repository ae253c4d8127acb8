// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: only what this project uses (see README).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla creative tabs the project adds to. */
public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
        ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab"));

    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS =
        ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("functional_blocks"));
}
