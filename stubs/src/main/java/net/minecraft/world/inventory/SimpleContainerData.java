// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData: only what this project uses (see README).
package net.minecraft.world.inventory;

/** ContainerData kept in an int array. */
public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int count) {
        this.values = new int[count];
    }

    @Override
    public int get(int index) {
        return values[index];
    }

    @Override
    public void set(int index, int value) {
        values[index] = value;
    }

    @Override
    public int getCount() {
        return values.length;
    }
}
