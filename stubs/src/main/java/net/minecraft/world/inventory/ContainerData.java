// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: only what this project uses (see README).
package net.minecraft.world.inventory;

/** A few numbered int values a block entity exposes (a furnace's burn and cook counters). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
