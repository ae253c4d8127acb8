// Stand-in for MCA's net.conczin.mca.entity.ai.relationship.AgeState: only what this project uses (see README).
package net.conczin.mca.entity.ai.relationship;

/** How grown up a villager is. */
public enum AgeState {
    BABY,
    TODDLER,
    CHILD,
    TEEN,
    ADULT
}
