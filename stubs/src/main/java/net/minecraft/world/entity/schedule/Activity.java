// Stand-in for Minecraft's net.minecraft.world.entity.schedule.Activity: only what this project uses (see README).
package net.minecraft.world.entity.schedule;

/** Something a brain can be busy with; each constant is one activity, compared by identity. */
public class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity MEET = new Activity("meet");
    public static final Activity REST = new Activity("rest");
    public static final Activity PANIC = new Activity("panic");
    public static final Activity RAID = new Activity("raid");
    public static final Activity PRE_RAID = new Activity("pre_raid");
    public static final Activity HIDE = new Activity("hide");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
