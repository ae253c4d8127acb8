// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: only what this project uses (see README).
package net.minecraft.world.attribute;

import net.minecraft.world.entity.schedule.Activity;

/** The environment attributes the project reads. */
public final class EnvironmentAttributes {
    private EnvironmentAttributes() {
    }

    /**
     * What villagers do at a time of day: idle until 2000, work until 9000, meet until 11000,
     * idle until 12000, then rest.
     */
    public static final EnvironmentAttribute<Activity> VILLAGER_ACTIVITY = new EnvironmentAttribute<>("villager_activity", time -> {
        if (time < 2000L) return Activity.IDLE;
        if (time < 9000L) return Activity.WORK;
        if (time < 11000L) return Activity.MEET;
        if (time < 12000L) return Activity.IDLE;
        return Activity.REST;
    });
}
