// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The book lying on a lectern (empty when there is none). */
public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    public ItemStack getBook() {
        return book;
    }

    /** Lays a book on the lectern (the level's own state keeps HAS_BOOK). */
    public void setBook(ItemStack book) {
        this.book = book;
        setChanged();
    }
}
