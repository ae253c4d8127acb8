// Stand-in for MCA's net.conczin.mca.entity.ai.brain.VillagerBrain: only what this project uses (see README).
package net.conczin.mca.entity.ai.brain;

import net.conczin.mca.entity.ai.Chore;
import net.conczin.mca.entity.ai.MoveState;

/** MCA's part of a villager's mind: its mood, whether it moves about, and its chore. */
public class VillagerBrain {
    private int moodValue;
    private MoveState moveState = MoveState.MOVE;
    private Chore currentJob = Chore.NONE;

    public int getMoodValue() {
        return moodValue;
    }

    public void setMoodValue(int moodValue) {
        this.moodValue = moodValue;
    }

    public MoveState getMoveState() {
        return moveState;
    }

    public void setMoveState(MoveState moveState) {
        this.moveState = moveState;
    }

    public Chore getCurrentJob() {
        return currentJob;
    }
}
