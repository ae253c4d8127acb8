// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: only what this project uses (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A goal of a goal-driven mob; it claims control flags while it runs. */
public abstract class Goal {
    public enum Flag {
        MOVE
    }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }
}
