package dev.garnorio.vaw.binding

import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.phys.AABB

/** Dresses the armour stands bound as armories. */
object ArmoryStands {
    /** Shows the arms of the armour stand at [stand], so it can hold a weapon. */
    fun giveArms(level: ServerLevel, stand: Pos) {
        val pos = stand.toBlockPos()
        level.getEntitiesOfClass(ArmorStand::class.java, AABB(pos)) { it.isAlive && it.blockPosition() == pos }
            .forEach { it.isShowArms = true }
    }
}
