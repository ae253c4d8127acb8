// Stand-in for MCA's net.conczin.mca.server.world.data.villageComponents.VillageProcreationManager: only what this project uses (see README).
package net.conczin.mca.server.world.data.villageComponents;

import net.minecraft.server.level.ServerLevel;

/** MCA's village pass that lets couples have children; the stand-in's pass makes none. */
public class VillageProcreationManager {
    public void procreate(ServerLevel level) {
    }
}
