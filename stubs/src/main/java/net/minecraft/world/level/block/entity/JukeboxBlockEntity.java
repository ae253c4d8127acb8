// Stand-in for Minecraft's net.minecraft.world.level.block.entity.JukeboxBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The record in a jukebox and its song. Putting a record in starts its song and sets the block's
 * HAS_RECORD; taking it out stops the song and clears HAS_RECORD.
 */
public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private final JukeboxSongPlayer songPlayer = new JukeboxSongPlayer();

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JUKEBOX, pos, state);
    }

    public ItemStack getTheItem() {
        return item;
    }

    public void setTheItem(ItemStack stack) {
        this.item = stack;
        if (stack.isEmpty()) {
            songPlayer.stop();
        } else {
            JukeboxPlayable song = stack.get(DataComponents.JUKEBOX_PLAYABLE);
            songPlayer.play(song != null ? song.lengthInTicks() : 0);
        }
        showRecord(!stack.isEmpty());
        setChanged();
    }

    /** Takes up to {@code count} of the record out; once it is gone, the song stops. */
    public ItemStack splitTheItem(int count) {
        ItemStack taken = item.split(count);
        if (item.isEmpty()) {
            item = ItemStack.EMPTY;
            songPlayer.stop();
            showRecord(false);
        }
        setChanged();
        return taken;
    }

    public JukeboxSongPlayer getSongPlayer() {
        return songPlayer;
    }

    private void showRecord(boolean hasRecord) {
        BlockState state = getBlockState();
        if (!state.hasProperty(JukeboxBlock.HAS_RECORD) || state.getValue(JukeboxBlock.HAS_RECORD) == hasRecord) return;
        BlockState changed = state.setValue(JukeboxBlock.HAS_RECORD, hasRecord);
        setBlockState(changed);
        if (level != null) level.setBlock(worldPosition, changed, Block.UPDATE_ALL);
    }
}
