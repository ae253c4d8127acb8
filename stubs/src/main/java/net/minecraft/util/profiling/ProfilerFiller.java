// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: only what this project uses (see README).
package net.minecraft.util.profiling;

/** Named, nested timing sections. */
public interface ProfilerFiller {
    void push(String name);

    void pop();
}
