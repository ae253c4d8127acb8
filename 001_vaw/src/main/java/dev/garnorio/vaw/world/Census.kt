package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.animal.NeverCull
import net.minecraft.world.entity.animal.Animal

/** The animals of one [species] around a station, nearest first, with their facts. */
data class Census(val species: String, val members: List<HerdMember>) {
    /** Those that may pair. */
    val breedable: List<Animal> get() = members.filter { NeverCull.breedable(it.facts) }.map { it.animal }

    /** Those that may be culled. */
    val cullable: List<Animal> get() = members.filter { NeverCull.cullable(it.facts) }.map { it.animal }

    /** How many are in love now. */
    val inLove: Int get() = members.count { it.animal.isInLove }
}
