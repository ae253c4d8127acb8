// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.VillagerMakeLove: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Two grown, fed villagers that are interacting make a child, if a free bed is near for it: the
 * child takes that bed as its home, and each parent pays its food and waits before breeding again.
 */
public class VillagerMakeLove extends Behavior<Villager> {
    /** How far from the parent a bed for the child may be. */
    private static final int BED_RANGE = 48;
    private static final int BABY_AGE = -24000;
    private static final int BREED_WAIT = 6000;
    /** Food points each parent pays for a child. */
    private static final int FOOD_PAID = 12;

    public VillagerMakeLove() {
        super(Map.of(MemoryModuleType.INTERACTION_TARGET, MemoryStatus.VALUE_PRESENT));
    }

    /** Starts only for a villager that can breed whose interaction target is another that can. */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
        return villager.canBreed()
            && villager.getBrain().getMemory(MemoryModuleType.INTERACTION_TARGET)
                .filter(target -> target instanceof Villager other && other != villager && other.canBreed())
                .isPresent();
    }

    @Override
    protected void start(ServerLevel level, Villager villager, long now) {
        Villager partner = (Villager) villager.getBrain().getMemory(MemoryModuleType.INTERACTION_TARGET).orElseThrow();
        Optional<BlockPos> bed = level.getPoiManager().take(type -> type.is(PoiTypes.HOME), (type, pos) -> true,
            villager.blockPosition(), BED_RANGE);
        if (bed.isEmpty()) {
            return;
        }
        Villager child = villager.getBreedOffspring(level, partner);
        if (child == null) {
            level.getPoiManager().release(bed.get());
            return;
        }
        for (Villager parent : new Villager[] {villager, partner}) {
            parent.digestFood(FOOD_PAID);
            parent.setAge(BREED_WAIT);
        }
        child.setAge(BABY_AGE);
        child.snapTo(villager.getX(), villager.getY(), villager.getZ());
        child.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed.get()));
        level.addFreshEntityWithPassengers(child);
    }
}
