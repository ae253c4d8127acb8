// Stand-in for MCA's net.conczin.mca.entity.ai.brain.tasks.EquipmentTask: only what this project uses (see README).
package net.conczin.mca.entity.ai.brain.tasks;

/** MCA's task that has a guard put on its best armour and weapons; its calls into the guard are what the mod wraps. */
public class EquipmentTask {
}
