package dev.garnorio.vaw.logic.animal

/** Whether an animal may be steered, and when a path toward it is planned again. */
object Meeting {
    /** Fewest ticks between two plans of a path that is already planned. */
    const val REPLAN_TICKS = 10L

    /** Is this animal fair for gathering to walk toward? */
    fun maySteer(animal: MeetFacts): Boolean =
        !animal.named && !animal.tamed && !animal.leashed && !animal.riding && !animal.held && !animal.metByAnother

    /** Plan when nothing is planned yet; otherwise, after the throttle, when the goal moved or we are not walking there. */
    fun replan(planned: Boolean, sincePlanned: Long, goalMoved: Boolean, walkingThere: Boolean): Boolean = when {
        !planned -> true
        // Within 10 ticks of a plan nothing forces a replan, not even a moved goal.
        sincePlanned < REPLAN_TICKS -> false
        // For example, at 10 ticks with the goal still and walking there, no replan.
        goalMoved -> true
        else -> !walkingThere
    }
}
