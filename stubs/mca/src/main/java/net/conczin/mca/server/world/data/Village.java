// Stand-in for MCA's net.conczin.mca.server.world.data.Village: only what this project uses (see README).
package net.conczin.mca.server.world.data;

import net.conczin.mca.server.world.data.villageComponents.VillageGuardsManager;
import net.conczin.mca.server.world.data.villageComponents.VillageProcreationManager;

/** An MCA village: its guards' equipment tables and its pass that lets its couples have children. */
public class Village {
    private final VillageGuardsManager villageGuardsManager = new VillageGuardsManager();
    private final VillageProcreationManager procreationManager = makeProcreationManager();

    public VillageGuardsManager getVillageGuardsManager() {
        return villageGuardsManager;
    }

    public VillageProcreationManager getProcreationManager() {
        return procreationManager;
    }

    /** A host that calls the hooks mods inject into the pass (mixins are not applied) gives its own. */
    protected VillageProcreationManager makeProcreationManager() {
        return new VillageProcreationManager(this);
    }
}
