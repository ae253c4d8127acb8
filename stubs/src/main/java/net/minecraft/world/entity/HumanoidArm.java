// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what this project uses (see README).
package net.minecraft.world.entity;

/** The arm a humanoid uses as its main one. */
public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
