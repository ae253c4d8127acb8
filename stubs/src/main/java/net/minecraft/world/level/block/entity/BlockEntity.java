// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Extra data kept at one block position: its kind, position, the block state there and, once
 * placed, the level (which a level sets when it takes the entity in).
 */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** The block state at the entity's position: the level's, once placed (while it is still this block). */
    public BlockState getBlockState() {
        if (level != null) {
            BlockState live = level.getBlockState(worldPosition);
            if (live.getBlock() == blockState.getBlock()) blockState = live;
        }
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** Called after the entity's data changed, so it is saved; nothing more to do here. */
    public void setChanged() {
    }

    /** Reads the entity's own fields. */
    protected void loadAdditional(ValueInput input) {
    }

    /** Writes the entity's own fields. */
    protected void saveAdditional(ValueOutput output) {
    }

    /** Takes what it needs from the components of the item that placed it. */
    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    /** Adds its data to the components of the item it drops as. */
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    /** The components its data gives the item it drops as. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder components = DataComponentMap.builder();
        collectImplicitComponents(components);
        return components.build();
    }

    /** The packet that brings clients up to date, or null for none. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** The data clients get with the chunk; nothing by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The entity's own fields, as saveAdditional writes them. */
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }
}
