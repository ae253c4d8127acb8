// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: only what this project uses (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SectionStorage;

/**
 * A level's points of interest, kept in one map by position (not per section) for the level it
 * is made for.
 */
public class PoiManager extends SectionStorage<Object, Object> {
    /** Which POIs a search considers, by how many of their tickets are taken. */
    public enum Occupancy {
        ANY(record -> true),
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied);

        private final Predicate<PoiRecord> test;

        Occupancy(Predicate<PoiRecord> test) {
            this.test = test;
        }

        public Predicate<PoiRecord> getTest() {
            return test;
        }
    }

    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public PoiManager(LevelHeightAccessor level) {
        super(level);
    }

    /** Records a POI of {@code type} at {@code pos}, replacing any POI already there. */
    public void add(BlockPos pos, Holder<PoiType> type) {
        PoiRecord record = new PoiRecord(pos, type);
        records.put(record.getPos(), record);
    }

    /** Forgets the POI at {@code pos}, if there is one. */
    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(records.get(pos)).map(PoiRecord::getPoiType);
    }

    /** The POIs within {@code radius} blocks (straight-line distance) of {@code center}. */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius,
                                        Occupancy occupancy) {
        double reach = (double) radius * radius;
        return records.values().stream()
            .filter(record -> record.getPos().distSqr(center) <= reach)
            .filter(record -> type.test(record.getPoiType()))
            .filter(occupancy.getTest());
    }

    public Optional<BlockPos> find(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center,
                                   int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).map(PoiRecord::getPos).filter(pos).findFirst();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center,
                                          int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).map(PoiRecord::getPos).filter(pos)
            .min(Comparator.comparingDouble(found -> found.distSqr(center)));
    }

    /** Matching POIs with their types, nearest to {@code center} first. */
    public Stream<Pair<Holder<PoiType>, BlockPos>> findAllClosestFirstWithType(Predicate<Holder<PoiType>> type,
                                                                               Predicate<BlockPos> pos,
                                                                               BlockPos center, int radius,
                                                                               Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy)
            .filter(record -> pos.test(record.getPos()))
            .sorted(Comparator.comparingDouble(record -> record.getPos().distSqr(center)))
            .map(record -> Pair.of(record.getPoiType(), record.getPos()));
    }

    /** Claims a ticket of the nearest matching POI with space; empty when none could be taken. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> pos,
                                   BlockPos center, int radius) {
        Optional<PoiRecord> found = getInRange(type, center, radius, Occupancy.HAS_SPACE)
            .filter(record -> pos.test(record.getPoiType(), record.getPos()))
            .min(Comparator.comparingDouble(record -> record.getPos().distSqr(center)));
        found.ifPresent(PoiRecord::acquireTicket);
        return found.map(PoiRecord::getPos);
    }

    /** Gives back one ticket of the POI at {@code pos}; false when there is none to give back. */
    public boolean release(BlockPos pos) {
        PoiRecord record = records.get(pos);
        return record != null && record.releaseTicket();
    }

    /**
     * Checks the POIs of a loaded section against its blocks: a POI whose block is no longer of its
     * type goes, and a block that is a POI and not yet recorded is recorded.
     */
    public void checkConsistencyWithBlocks(SectionPos sectionPos, LevelChunkSection section) {
        sectionPos.blocksInside().forEach(pos -> updateFor(pos, section.getBlockState(SectionPos.sectionRelative(pos.getX()),
            SectionPos.sectionRelative(pos.getY()), SectionPos.sectionRelative(pos.getZ()))));
    }

    /** Keeps the POI at {@code pos} in step with its block {@code state}: one of another type, or none, replaces it. */
    public void updateFor(BlockPos pos, BlockState state) {
        Optional<Holder<PoiType>> type = PoiTypes.forState(state);
        if (!getType(pos).equals(type)) {
            remove(pos);
            type.ifPresent(found -> add(pos.immutable(), found));
        }
    }
}
