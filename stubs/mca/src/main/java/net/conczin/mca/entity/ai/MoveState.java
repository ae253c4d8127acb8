// Stand-in for MCA's net.conczin.mca.entity.ai.MoveState: only what this project uses (see README).
package net.conczin.mca.entity.ai;

/** Whether a villager moves about freely. */
public enum MoveState {
    MOVE,
    STAY
}
