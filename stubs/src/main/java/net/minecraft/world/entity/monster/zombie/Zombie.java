// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie: only what this project uses (see README).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

/**
 * A zombie: it takes the nearest villager in range as its target, walks to it and strikes it
 * (3 damage a hit); a villager it kills turns into a zombie villager, as on the game's hard
 * difficulty.
 */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, AbstractVillager.class));
        goalSelector.addGoal(2, new MeleeAttackGoal(this));
    }

    @Override
    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attribute == Attributes.ATTACK_DAMAGE ? 3.0 : super.getAttributeBaseValue(attribute);
    }

    /** A villager it killed becomes a zombie villager instead of dying. */
    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity entity, DamageSource source) {
        if (!(entity instanceof Villager villager)) return super.killedEntity(level, entity, source);
        villager.convertTo(EntityType.ZOMBIE_VILLAGER);
        return false;
    }
}
