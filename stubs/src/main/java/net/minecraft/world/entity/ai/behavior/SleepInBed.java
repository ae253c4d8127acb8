// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.SleepInBed: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Goes to sleep when the body stands next to its home bed and nobody lies in it; runs for as long
 * as the body sleeps (waking is {@link WakeUp}'s).
 */
public class SleepInBed extends Behavior<LivingEntity> {
    private static final double BED_REACH = 2.0;

    public SleepInBed() {
        super(Map.of(MemoryModuleType.HOME, MemoryStatus.VALUE_PRESENT), Integer.MAX_VALUE);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, LivingEntity body) {
        if (body.isPassenger() || body.isSleeping()) {
            return false;
        }
        Optional<GlobalPos> home = body.getBrain().getMemory(MemoryModuleType.HOME);
        if (home.isEmpty() || !home.get().dimension().equals(level.dimension())) {
            return false;
        }
        BlockState bed = level.getBlockState(home.get().pos());
        return bed.getBlock() instanceof BedBlock && !bed.getValue(BedBlock.OCCUPIED)
            && body.blockPosition().closerThan(home.get().pos(), BED_REACH);
    }

    /** Lies down in the home bed. */
    @Override
    protected void start(ServerLevel level, LivingEntity body, long now) {
        body.getBrain().getMemory(MemoryModuleType.HOME).ifPresent(home -> body.startSleeping(home.pos()));
    }

    @Override
    protected boolean canStillUse(ServerLevel level, LivingEntity body, long now) {
        return body.isSleeping();
    }
}
