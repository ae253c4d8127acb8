// Stand-in for MCA's net.conczin.mca.entity.ai.MoodGroup: only what this project uses (see README).
package net.conczin.mca.entity.ai;

/** Villager moods: a mood value lies between -15 (worst) and 15 (best). */
public final class MoodGroup {
    public static final int MIN_MOOD = -15;
    public static final int MAX_MOOD = 15;

    private MoodGroup() {
    }

    public static int clampMood(int mood) {
        return Math.max(MIN_MOOD, Math.min(MAX_MOOD, mood));
    }
}
