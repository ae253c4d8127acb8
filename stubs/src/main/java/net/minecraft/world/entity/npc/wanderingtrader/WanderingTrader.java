// Stand-in for Minecraft's net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader: only what this project uses (see README).
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;

/** The travelling trader. It has no young. */
public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
