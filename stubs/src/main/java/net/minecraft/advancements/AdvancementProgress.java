// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: only what this project uses (see README).
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** A player's progress on one advancement: the criteria granted so far. Done once any is granted. */
public class AdvancementProgress {
    private final Set<String> granted = new HashSet<>();

    public boolean isDone() {
        return !granted.isEmpty();
    }

    /** Grants [criterion]; false when it was already granted. */
    public boolean grantProgress(String criterion) {
        return granted.add(criterion);
    }
}
