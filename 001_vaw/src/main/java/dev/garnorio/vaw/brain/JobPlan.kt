package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOnApi

/**
 * Marker for a job's plan
 */
@AddOnApi
interface JobPlan
