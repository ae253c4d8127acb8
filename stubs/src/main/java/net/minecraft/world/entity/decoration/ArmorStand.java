// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: only what this project uses (see README).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armour stand: a living entity that only holds and wears equipment. */
public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    private boolean showArms;

    public boolean isShowArms() { return showArms; }

    public void setShowArms(boolean showArms) { this.showArms = showArms; }
}
