/*
 * Mixin accessor with getters for VillagerModel's private arms, right leg and left leg parts.
 */
package dev.garnorio.vaw.client.mixin

import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.npc.VillagerModel
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(VillagerModel::class)
interface VillagerModelAccessor {
    /**
     * Each string names the target field in VillagerModel.
     */
    @Accessor("arms")
    fun vawArms(): ModelPart

    @Accessor("rightLeg")
    fun vawRightLeg(): ModelPart

    @Accessor("leftLeg")
    fun vawLeftLeg(): ModelPart
}
