// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * A villager beside its potential job site takes it as its job site; a jobless one takes the
 * profession that holds sites of its type too, and its brain is made anew for it.
 */
public class AssignProfessionFromJobSite extends Behavior<Villager> {
    /** How near the site's centre counts as beside it. */
    private static final double BESIDE = 2.0;

    public AssignProfessionFromJobSite() {
        super(Map.of(MemoryModuleType.POTENTIAL_JOB_SITE, MemoryStatus.VALUE_PRESENT));
    }

    /** Beside a site in this level that is still a point of interest. */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
        GlobalPos site = villager.getBrain().getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).orElseThrow();
        return site.dimension().equals(level.dimension()) && site.pos().closerToCenterThan(villager.position(), BESIDE)
            && level.getPoiManager().getType(site.pos()).isPresent();
    }

    @Override
    protected void start(ServerLevel level, Villager villager, long now) {
        GlobalPos site = villager.getBrain().getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).orElseThrow();
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, site);
        villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        if (!villager.getVillagerData().profession().is(VillagerProfession.NONE)) return;
        Holder<PoiType> type = level.getPoiManager().getType(site.pos()).orElseThrow();
        profession(type).ifPresent(profession -> {
            villager.setVillagerData(villager.getVillagerData().withProfession(profession));
            villager.refreshBrain(level);
        });
    }

    /** The first profession, in registration order, whose job site is of {@code type}. */
    private static Optional<Holder<VillagerProfession>> profession(Holder<PoiType> type) {
        for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            if (profession.heldJobSite().test(type)) return Optional.of(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(profession));
        }
        return Optional.empty();
    }
}
