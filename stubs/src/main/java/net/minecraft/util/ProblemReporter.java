// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only what this project uses (see README).
package net.minecraft.util;

/** Where save and load code reports problems. */
public interface ProblemReporter {
    /** Drops every report. */
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
