// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.AcquirePoi: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Set;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.pathfinder.Path;

public final class AcquirePoi {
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
}
