/*
 * Exposes three Display setters through mixin invokers, so mod code can set a display's transform,
 * billboard mode and brightness.
 */
package dev.garnorio.vaw.mixin

import com.mojang.math.Transformation
import net.minecraft.util.Brightness
import net.minecraft.world.entity.Display
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Invoker

@Mixin(Display::class)
interface DisplayAccessor {
    @Invoker("setTransformation")
    fun vawSetTransformation(transformation: Transformation)

    @Invoker("setBillboardConstraints")
    fun vawSetBillboardConstraints(constraints: Display.BillboardConstraints)

    /**
     * A null argument is passed straight through to setBrightnessOverride.
     */
    @Invoker("setBrightnessOverride")
    fun vawSetBrightnessOverride(brightness: Brightness?)
}
