// Stand-in for MCA's net.conczin.mca.server.world.data.Village: only what this project uses (see README).
package net.conczin.mca.server.world.data;

import net.conczin.mca.server.world.data.villageComponents.VillageGuardsManager;

/** An MCA village; here only its guards' equipment tables. */
public class Village {
    private final VillageGuardsManager villageGuardsManager = new VillageGuardsManager();

    public VillageGuardsManager getVillageGuardsManager() {
        return villageGuardsManager;
    }
}
