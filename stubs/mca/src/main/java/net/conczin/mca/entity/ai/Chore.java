// Stand-in for MCA's net.conczin.mca.entity.ai.Chore: only what this project uses (see README).
package net.conczin.mca.entity.ai;

/** The chore a villager is doing; NONE when it does none. */
public enum Chore {
    NONE
}
