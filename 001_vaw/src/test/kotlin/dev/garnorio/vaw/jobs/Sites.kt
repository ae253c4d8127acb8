package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack

/** A worker's station: its villager, bound to [site] with the shelf east of it. */
class Site(val villager: Villager, val shelf: Container)

/** Places [block] at [site] with a shelf east of it holding [shelf], and a [profession] villager who has taken it. */
fun StandInWorld.site(site: BlockPos, block: String, profession: String, vararg shelf: ItemStack): Site {
    place(site, block)
    place(site.east(), "oak_shelf")
    return Site(villager(site.south(), profession, site), fill(site.east(), *shelf))
}
