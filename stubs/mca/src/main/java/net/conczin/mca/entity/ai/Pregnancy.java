// Stand-in for MCA's net.conczin.mca.entity.ai.Pregnancy: only what this project uses (see README).
package net.conczin.mca.entity.ai;

/** Whether a villager is carrying a child. */
public class Pregnancy {
    private boolean gestating;

    /** Starts a pregnancy; false when one is already under way. */
    public boolean tryStartGestation() {
        if (gestating) return false;
        gestating = true;
        return true;
    }

    public boolean isGestating() {
        return gestating;
    }
}
