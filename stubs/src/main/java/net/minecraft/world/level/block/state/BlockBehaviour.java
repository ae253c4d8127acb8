// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what this project uses (see README).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * What every block has: its properties, and the per-state answers a block kind may change
 * (whether it survives, its collision shape, its fluid, how it is drawn).
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Whether the block may stand at {@code pos}; any block may, unless its kind says otherwise. */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** A full cube for a block with collision, nothing for one without. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** Water for the water block and for a waterlogged state, no fluid otherwise. */
    protected FluidState getFluidState(BlockState state) {
        boolean waterlogged = state.hasProperty(BlockStateProperties.WATERLOGGED)
            && state.getValue(BlockStateProperties.WATERLOGGED);
        return waterlogged || state.getBlock() == Blocks.WATER
            ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** What the block does to an entity that touches it or stands in it; nothing, unless its kind says otherwise. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** How a block is made: its sound, hardness, collision and the rest, set by chained calls. */
    public static class Properties {
        public ResourceKey<Block> id;
        public MapColor mapColor = MapColor.NONE;
        public NoteBlockInstrument instrument;
        public float destroyTime;
        public float explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public boolean ignitedByLava;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties strength(float strength) {
            this.destroyTime = strength;
            this.explosionResistance = strength;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        /** Entities pass through the block (air, water, plants). */
        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }
    }

    /** A block and one value per property; the values never change, setValue makes a new state. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        /** Whether the block is in the tag, as the block registry's tags say. */
        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
        }

        public boolean isAir() {
            return owner == Blocks.AIR;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        /** The state's value of the property; throws when the block does not have it. */
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
            @SuppressWarnings("unchecked") T typed = (T) value;
            return typed;
        }

        /** The same block with the property set to {@code value}; throws for a property or value it lacks. */
        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
            }
            if (!property.getPossibleValues().contains(value)) {
                throw new IllegalArgumentException(value + " is not a value of " + property);
            }
            Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
            changed.put(property, value);
            return new BlockState(owner, changed);
        }

        /**
         * What a host runs at the return of {@link #canSurvive}, given the block's answer, where the mods'
         * mixins inject (they are not applied); by default the block's answer stands.
         */
        public static SurviveHook surviveHook = (state, level, pos, survives) -> survives;

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return surviveHook.canSurvive(asState(), level, pos, owner.canSurvive(asState(), level, pos));
        }

        /** A host's hook at the return of {@link #canSurvive}: the answer, given the block's. */
        public interface SurviveHook {
            boolean canSurvive(BlockState state, LevelReader level, BlockPos pos, boolean survives);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        /** Whether the collision shape covers the whole face on that side. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) {
            for (AABB box : getCollisionShape(level, pos).toAabbs()) {
                if (covers(box, side)) return true;
            }
            return false;
        }

        private static boolean covers(AABB box, Direction side) {
            boolean x = box.minX <= 0 && box.maxX >= 1;
            boolean y = box.minY <= 0 && box.maxY >= 1;
            boolean z = box.minZ <= 0 && box.maxZ >= 1;
            return switch (side) {
                case UP -> x && z && box.maxY >= 1;
                case DOWN -> x && z && box.minY <= 0;
                case NORTH -> x && y && box.minZ <= 0;
                case SOUTH -> x && y && box.maxZ >= 1;
                case WEST -> y && z && box.minX <= 0;
                case EAST -> y && z && box.maxX >= 1;
            };
        }

        /** Whether one box of the collision shape is the whole block. */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            for (AABB box : getCollisionShape(level, pos).toAabbs()) {
                if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) {
                    return true;
                }
            }
            return false;
        }

        /** Whether the block hides what is behind it: every block with collision does. */
        public boolean canOcclude() {
            return owner.properties.hasCollision;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        /** How long the block takes to break, as its properties say (0 breaks at once). */
        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        /** A stack of the block's item, as picking the block gives. */
        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
            return new ItemStack(owner.asItem());
        }

        public SoundType getSoundType() {
            return owner.properties.soundType;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public void entityInside(Level level, BlockPos pos, Entity entity) {
            owner.entityInside(asState(), level, pos, entity);
        }

        private BlockState asState() {
            return (BlockState) this;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof BlockStateBase other && owner == other.owner && values.equals(other.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(owner), values);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                text.append('[');
                boolean first = true;
                for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                    if (!first) text.append(',');
                    first = false;
                    text.append(entry.getKey().getName()).append('=').append(nameOf(entry.getKey(), entry.getValue()));
                }
                text.append(']');
            }
            return text.toString();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
            return property.getName((T) value);
        }
    }
}
