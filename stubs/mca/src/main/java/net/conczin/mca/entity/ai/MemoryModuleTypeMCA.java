// Stand-in for MCA's net.conczin.mca.entity.ai.MemoryModuleTypeMCA: only what this project uses (see README).
package net.conczin.mca.entity.ai;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** MCA's own brain memories. */
public final class MemoryModuleTypeMCA {
    /** Set while a guard has put its armour on; erased to have it equip again. */
    public static final MemoryModuleType<Boolean> WEARS_ARMOR = new MemoryModuleType<>("mca:wears_armor");

    private MemoryModuleTypeMCA() {
    }
}
