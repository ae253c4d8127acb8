// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TradeWithVillager: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

/**
 * Two villagers that are interacting swap goods: at the start, one with food to spare throws half
 * of a food stack to the other if it wants more. It then runs its 60 ticks while the two keep
 * interacting, so a villager gives at most once a trade.
 */
public class TradeWithVillager extends Behavior<Villager> {
    public TradeWithVillager() {
        super(Map.of(MemoryModuleType.INTERACTION_TARGET, MemoryStatus.VALUE_PRESENT));
    }

    /** Starts only when the one the villager interacts with is another villager. */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
        return partner(villager).isPresent();
    }

    @Override
    protected void start(ServerLevel level, Villager villager, long now) {
        Villager partner = partner(villager).orElseThrow();
        if (!villager.hasExcessFood() || !partner.wantsMoreFood()) {
            return;
        }
        for (ItemStack stack : villager.getInventory().getItems()) {
            if (Villager.FOOD_POINTS.containsKey(stack.getItem())) {
                BehaviorUtils.throwItem(villager, stack.split((stack.getCount() + 1) / 2), partner.position());
                return;
            }
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, Villager villager, long now) {
        return partner(villager).isPresent();
    }

    private static Optional<Villager> partner(Villager villager) {
        Optional<LivingEntity> target = villager.getBrain().getMemory(MemoryModuleType.INTERACTION_TARGET);
        return target.filter(it -> it instanceof Villager && it != villager).map(Villager.class::cast);
    }
}
