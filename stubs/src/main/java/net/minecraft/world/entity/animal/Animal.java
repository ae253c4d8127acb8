// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what this project uses (see README).
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A breedable animal: fed, it is "in love" for a while (a countdown in ticks). */
public abstract class Animal extends AgeableMob {
    private static final int LOVE_TICKS = 600;

    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    /** Falls in love; {@code player} is who fed it, or null. */
    public void setInLove(Player player) {
        inLove = LOVE_TICKS;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        if (inLove > 0) {
            inLove--;
        }
    }
}
