// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents: only what this project uses (see README).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {
    }

    /** Asked before a living entity takes damage; the damage goes ahead only if every listener allows it. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(listeners -> (entity, source, amount) -> {
        for (AllowDamage listener : listeners) {
            if (!listener.allowDamage(entity, source, amount)) return false;
        }
        return true;
    });

    /** Fired after a living entity has died. */
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(listeners -> (entity, source) -> {
        for (AfterDeath listener : listeners) listener.afterDeath(entity, source);
    });

    /** Fired when one mob has been converted into another (for example a villager into a zombie villager). */
    public static final Event<MobConversion> MOB_CONVERSION = new Event<>(listeners -> (previous, converted, context) -> {
        for (MobConversion listener : listeners) listener.onConversion(previous, converted, context);
    });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource damageSource);
    }

    @FunctionalInterface
    public interface MobConversion {
        /**
         * @param context the conversion's settings; the stand-in has no type for them (the project
         *                never reads them), so a host may pass null.
         */
        void onConversion(Mob previous, Mob converted, Object context);
    }
}
