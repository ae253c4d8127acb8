// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter: only what this project uses (see README).
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockAndLightGetter;

/** What block models are drawn against: blocks and light (tints are not kept here). */
public interface BlockAndTintGetter extends BlockAndLightGetter {
}
