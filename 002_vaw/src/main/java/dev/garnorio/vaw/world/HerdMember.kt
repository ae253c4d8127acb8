package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.animal.AnimalFacts
import net.minecraft.world.entity.animal.Animal

/** An animal together with its facts. */
data class HerdMember(val animal: Animal, val facts: AnimalFacts)
