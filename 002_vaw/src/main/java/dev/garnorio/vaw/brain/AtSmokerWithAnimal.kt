package dev.garnorio.vaw.brain

/** Standing beside a smoker with an animal. */
data object AtSmokerWithAnimal : Arrival
