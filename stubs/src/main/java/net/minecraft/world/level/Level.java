// Stand-in for Minecraft's net.minecraft.world.level.Level: only what this project uses (see README).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A plain world: block states by position (a position not in the map holds air), block entities
 * by position, entities in a list, and a game time and a time of day that a host advances with
 * {@link #tickTime}. Sounds, particles and other effects are not made.
 */
public abstract class Level implements LevelAccessor, CollisionGetter, BlockAndLightGetter {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    private PotionBrewing potionBrewing;
    private final FuelValues fuelValues = FuelValues.vanillaBurnTimes();
    private RecipeManager recipeManager = new RecipeManager();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem(this::getOverworldClockTime);
    private final List<ScheduledTick> blockTicks = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    private static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    /** The overworld. */
    protected Level() {
        this(OVERWORLD);
    }

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    static BlockState air() { return Blocks.AIR.defaultBlockState(); }

    public ResourceKey<Level> dimension() { return dimension; }

    /** A plain level is never the client's copy of a world. */
    public boolean isClientSide() { return false; }

    public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public GameRules getGameRules() { return gameRules; }

    /** The server's registries (those loaded from data among them), or the built-in ones without a server. */
    public RegistryAccess registryAccess() { return getServer() != null ? getServer().registryAccess() : RegistryAccess.BUILT_IN; }

    public RecipeManager recipeAccess() { return recipeManager; }

    /** A data reload: the recipes the packs now hold. */
    public void setRecipeManager(RecipeManager recipeManager) { this.recipeManager = recipeManager; }

    public DamageSources damageSources() { return damageSources; }

    /** The game's brewing mixes, made when first asked for (so the items are registered by then). */
    public PotionBrewing potionBrewing() {
        if (potionBrewing == null) potionBrewing = PotionBrewing.bootstrap();
        return potionBrewing;
    }

    /** The game's burn times of fuels. */
    public FuelValues fuelValues() { return fuelValues; }

    public EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }

    // ---- time

    /**
     * One tick passes for the level: game time always goes on, the time of day only while the
     * advance_time rule is on, the block ticks that are due run (on a server level, for blocks
     * still in place), and each block entity whose block hands out a ticker runs it.
     */
    public void tickTime() {
        gameTime++;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        blockTicks.removeIf(tick -> tick.due() <= gameTime && due.add(tick));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (this instanceof ServerLevel server && state.is(tick.block())) tick.block().tick(state, server, tick.pos(), random);
        }
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) tick(blockEntity);
    }

    /** Has {@code block} at {@code pos} tick {@code delay} ticks from now, unless it is already due to. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        for (ScheduledTick tick : blockTicks) {
            if (tick.pos().equals(at) && tick.block() == block) return;
        }
        blockTicks.add(new ScheduledTick(at, block, gameTime + delay));
    }

    /** A block tick due at a game time. */
    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return;
        BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    public long getGameTime() { return gameTime; }

    /** The time of day in ticks, counting on across days (24000 ticks a day). */
    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /** The overworld's clock; a plain world has one clock, the time of day. */
    public long getOverworldClockTime() { return dayTime; }

    /** This world's own clock; the time of day. */
    public long getDefaultClockTime() { return dayTime; }

    // ---- blocks

    @Override
    public int getMinY() { return MIN_Y; }

    @Override
    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    /** Whether the position lies within the world's height; the whole plain world is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? air() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Puts {@code state} at {@code pos}. When the block changes, the old block entity goes, and a
     * block that has block entities gets a new one.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (state.isAir()) blocks.remove(at);
        else blocks.put(at, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(at);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(at, state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Leaves air at the position. */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, air(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    /** Breaks the block, leaving air; with {@code drop}, its drops (Block.getDrops) fall out as item entities. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) {
            List<ItemStack> drops = this instanceof ServerLevel server
                ? Block.getDrops(state, server, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY)
                : List.of(new ItemStack(state.getBlock().asItem()));
            for (ItemStack stack : drops) Block.popResource(this, pos, stack);
        }
        return setBlock(pos, air(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Puts a block entity in the world at its own position, replacing the one there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    /** Clients would redraw the block; nothing to do here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** The chunk column at chunk coordinates x, z: its blocks by section and its block entities. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        int sectionCount = (getMaxY() - getMinY() + 1) >> 4;
        List<Map<Integer, BlockState>> bySection = new ArrayList<>();
        for (int i = 0; i < sectionCount; i++) bySection.add(new HashMap<>());
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (SectionPos.blockToSectionCoord(pos.getX()) != chunkX || SectionPos.blockToSectionCoord(pos.getZ()) != chunkZ) continue;
            int index = getSectionIndexFromSectionY(SectionPos.blockToSectionCoord(pos.getY()));
            if (index < 0 || index >= sectionCount) continue;
            int local = (SectionPos.sectionRelative(pos.getY()) << 8) | (SectionPos.sectionRelative(pos.getZ()) << 4)
                | SectionPos.sectionRelative(pos.getX());
            bySection.get(index).put(local, entry.getValue());
        }
        LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection(bySection.get(i));
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> entry : blockEntities.entrySet()) {
            BlockPos pos = entry.getKey();
            if (SectionPos.blockToSectionCoord(pos.getX()) == chunkX && SectionPos.blockToSectionCoord(pos.getZ()) == chunkZ) {
                inChunk.put(pos, entry.getValue());
            }
        }
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ), sections, inChunk);
    }

    /** One above the highest block of the column that counts for {@code type}; the bottom of the world when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = getMinY();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() != x || pos.getZ() != z || pos.getY() + 1 <= top) continue;
            if (type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && entry.getValue().is(BlockTags.LEAVES)) continue;
            top = pos.getY() + 1;
        }
        return top;
    }

    /** Whether no block stands anywhere above the position. */
    public boolean canSeeSky(BlockPos pos) {
        return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /** Sky light is 15 under open sky and 0 under cover; no block gives off light in the plain world. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    /** The brighter of sky light (lessened by {@code skyDarken}) and block light. */
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    // ---- collisions

    /** The collision shapes of the blocks, placed in the world, that reach into the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(floor(box.minX), floor(box.minY), floor(box.minZ),
                floor(box.maxX), floor(box.maxY), floor(box.maxZ))) {
            BlockState state = blocks.get(pos);
            if (state == null) continue;
            VoxelShape shape = state.getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : shape.toAabbs()) {
                if (part.intersects(box)) {
                    shapes.add(shape);
                    break;
                }
            }
        }
        return shapes;
    }

    private static int floor(double value) { return (int) Math.floor(value); }

    /** Whether the box overlaps no block's collision shape. */
    public boolean noCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /** Whether no living entity stands where the block's collision shape would be. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        List<AABB> parts = state.getCollisionShape(this, pos, context).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs();
        for (Entity entity : live()) {
            if (!(entity instanceof LivingEntity)) continue;
            for (AABB part : parts) {
                if (part.intersects(entity.getBoundingBox())) return false;
            }
        }
        return true;
    }

    /**
     * A point inside {@code area}, nearest to {@code near}, where a box of the given size centred on
     * the point overlaps no block; the points tried are a quarter block apart.
     */
    public Optional<Vec3> findFreePosition(Entity entity, VoxelShape area, Vec3 near, float width, float height,
                                           float depth) {
        List<Vec3> points = new ArrayList<>();
        for (AABB box : area.toAabbs()) {
            points.add(new Vec3(clamp(near.x, box.minX, box.maxX), clamp(near.y, box.minY, box.maxY),
                clamp(near.z, box.minZ, box.maxZ)));
            for (double x = box.minX; x <= box.maxX; x += 0.25) {
                for (double y = box.minY; y <= box.maxY; y += 0.25) {
                    for (double z = box.minZ; z <= box.maxZ; z += 0.25) points.add(new Vec3(x, y, z));
                }
            }
        }
        points.sort(Comparator.comparingDouble(point -> point.distanceToSqr(near)));
        for (Vec3 point : points) {
            AABB box = new AABB(point.x - width / 2.0, point.y - height / 2.0, point.z - depth / 2.0,
                point.x + width / 2.0, point.y + height / 2.0, point.z + depth / 2.0);
            if (noCollision(entity, box)) return Optional.of(point);
        }
        return Optional.empty();
    }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    // ---- entities

    /** The entities not removed yet; removed ones are dropped from the list here. */
    private List<Entity> live() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    /** Adds the entity to the world. */
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity entity : live()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : live()) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    /** The entities, other than {@code except}, whose boxes overlap {@code box} and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(live())) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    /** Every entity the type test accepts and that passes the filter. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(live())) {
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    /** The entities of the class whose boxes overlap {@code box} and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(live())) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // ---- effects: nothing is heard or seen in the plain world

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                          float pitch) {}

    public void levelEvent(int type, BlockPos pos, int data) {}

    public void levelEvent(Entity except, int type, BlockPos pos, int data) {}

    public void gameEvent(Entity cause, GameEvent event, BlockPos pos) {}
}
