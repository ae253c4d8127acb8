// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what this project uses (see README).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** How a player acts on the world. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Uses the stack on the block the hit aims at. Blocks have no use actions in the stand-in, so
     * only a block item does something: its block is placed in the aimed block when that is air,
     * else against the aimed face when that spot is air, and the stack loses one. Returns whether
     * anything was placed.
     */
    public boolean useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) return false;
        BlockPos target = hit.getBlockPos();
        BlockPos spot = level.getBlockState(target).isAir() ? target : target.relative(hit.getDirection());
        if (!level.isLoaded(spot) || !level.getBlockState(spot).isAir()) return false;
        level.setBlockAndUpdate(spot, blockItem.getBlock().defaultBlockState());
        stack.shrink(1);
        return true;
    }
}
