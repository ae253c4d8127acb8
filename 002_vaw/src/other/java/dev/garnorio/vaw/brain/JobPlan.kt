/*
 * Declares JobPlan, an empty interface with no members to implement.
 */
package dev.garnorio.vaw.brain

interface JobPlan
