// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.UseBonemeal: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;

/** A villager carrying bone meal uses it on crops. */
public class UseBonemeal extends Behavior<Villager> {
    public UseBonemeal() {
        super(Map.of());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
        return villager.getInventory().countItem(Items.BONE_MEAL) > 0;
    }
}
