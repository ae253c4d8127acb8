package dev.garnorio.vaw.example

import net.conczin.mca.server.world.data.Village
import net.conczin.mca.server.world.data.villageComponents.VillageProcreationManager
import net.minecraft.server.level.ServerLevel

/** An MCA village as the game runs it with the mods' mixins in: the village the world file's MCA villagers live in. */
class HostVillage : Village() {
    override fun makeProcreationManager() = HostVillageProcreationManager(this)
}

/** MCA's village pass that lets couples have children, with the hooks the mods inject ([Injected]). */
class HostVillageProcreationManager(village: Village) : VillageProcreationManager(village) {
    override fun procreate(level: ServerLevel) {
        if (Injected.procreateHead.none { it(level) }) super.procreate(level)
    }
}
