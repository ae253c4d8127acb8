// Stand-in for MCA's net.conczin.mca.entity.Residency: only what this project uses (see README).
package net.conczin.mca.entity;

import java.util.Optional;

import net.conczin.mca.server.world.data.Village;

/** Where a villager lives: its home village, if it has one. */
public class Residency {
    private Village homeVillage;

    public Optional<Village> getHomeVillage() {
        return Optional.ofNullable(homeVillage);
    }

    public void setHomeVillage(Village homeVillage) {
        this.homeVillage = homeVillage;
    }
}
