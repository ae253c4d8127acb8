// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.AcquirePoi: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.pathfinder.Path;

public final class AcquirePoi {
    /** How many of the nearest free sites a search considers. */
    private static final long BATCH = 5;

    private AcquirePoi() {
    }

    /** A path from the mob to the nearest of the given POIs, or null when there are none. */
    public static Path findPathToPois(Mob mob, Set<Pair<Holder<PoiType>, BlockPos>> pois) {
        Pair<Holder<PoiType>, BlockPos> nearest = null;
        BlockPos from = mob.blockPosition();
        for (Pair<Holder<PoiType>, BlockPos> poi : pois) {
            if (nearest == null || poi.getSecond().distSqr(from) < nearest.getSecond().distSqr(from)) {
                nearest = poi;
            }
        }
        if (nearest == null) {
            return null;
        }
        return mob.getNavigation().createPath(nearest.getSecond(), nearest.getFirst().value().validRange());
    }

    /**
     * A jobless grown villager's search for a job site, each tick it has none in view: of the nearest
     * free sites within {@code range} of a kind its profession may acquire, the one it can reach is
     * claimed (a ticket taken) and remembered as its potential job site.
     */
    public static Behavior<Villager> create(int range) {
        return new Behavior<>(Map.of(MemoryModuleType.JOB_SITE, MemoryStatus.VALUE_ABSENT,
            MemoryModuleType.POTENTIAL_JOB_SITE, MemoryStatus.VALUE_ABSENT)) {
            @Override
            protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
                return !villager.isBaby() && !villager.isSleeping()
                    && villager.getVillagerData().profession().is(VillagerProfession.NONE);
            }

            @Override
            protected void start(ServerLevel level, Villager villager, long now) {
                Predicate<Holder<PoiType>> kind = villager.getVillagerData().profession().value().acquirableJobSite();
                PoiManager pois = level.getPoiManager();
                Set<Pair<Holder<PoiType>, BlockPos>> free = pois.findAllClosestFirstWithType(kind, pos -> true,
                    villager.blockPosition(), range, PoiManager.Occupancy.HAS_SPACE).limit(BATCH).collect(Collectors.toSet());
                Path path = findPathToPois(villager, free);
                if (path == null || !path.canReach()) return;
                BlockPos target = path.getTarget();
                pois.take(kind, (type, pos) -> pos.equals(target), target, 1).ifPresent(site ->
                    villager.getBrain().setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, GlobalPos.of(level.dimension(), site)));
            }
        };
    }
}
