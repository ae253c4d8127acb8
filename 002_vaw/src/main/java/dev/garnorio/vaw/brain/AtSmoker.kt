package dev.garnorio.vaw.brain

/** Standing beside a smoker. */
data object AtSmoker : Arrival
