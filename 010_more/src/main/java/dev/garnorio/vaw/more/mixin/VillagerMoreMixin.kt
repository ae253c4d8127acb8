package dev.garnorio.vaw.more.mixin

import dev.garnorio.vaw.more.profession.MoreProfessions
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

// Runs the added professions' server tick after the villager's own.
@Mixin(Villager::class)
abstract class VillagerMoreMixin {
    /**
     * This runs for every villager, whatever its profession, so each handler behind onServerAiStep
     * is reached for vanilla villagers too.
     */
    @Inject(method = ["customServerAiStep"], at = [At("TAIL")])
    private fun vawMoreServerAiStep(level: ServerLevel, ci: CallbackInfo) =
        MoreProfessions.onServerAiStep(this as Villager, level)

    /** Where vanilla refreshes the villager's trades: the added professions bring their own offers. */
    @Inject(method = ["updateTrades"], at = [At("HEAD")], cancellable = true)
    private fun vawMoreUpdateTrades(level: ServerLevel, ci: CallbackInfo) {
        if (MoreProfessions.updateTrades(this as Villager, level)) ci.cancel()
    }
}
