// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl: only what this project uses (see README).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Remembers that the mob was told to jump; the next tick uses up the jump (no physics). */
public class JumpControl {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    public void tick() {
        jump = false;
    }
}
