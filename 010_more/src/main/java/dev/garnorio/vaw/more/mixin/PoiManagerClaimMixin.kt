/*
 * Hooks the server's POI manager so the claim gate decides which job-site positions villagers find
 * and take. Before a closest-first search, the position filter is wrapped by ClaimGate.positions.
 * Before a take, the type-and-position filter is wrapped by ClaimGate.claims. After vanilla checks
 * a section against its blocks, JobSiteRescan receives that section.
 */
package dev.garnorio.vaw.more.mixin

import dev.garnorio.vaw.more.common.ClaimGate
import dev.garnorio.vaw.more.common.JobSiteRescan
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.SectionPos
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.level.chunk.LevelChunkSection
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import java.util.function.BiPredicate
import java.util.function.Predicate

@Mixin(PoiManager::class)
abstract class PoiManagerClaimMixin {
    /**
     * ordinal = 1 targets the second Predicate<BlockPos> argument. Swapping it at HEAD means
     * vanilla's search only ever tests candidates through the gated filter.
     */
    @ModifyVariable(method = ["findAllClosestFirstWithType"], at = At("HEAD"), ordinal = 1, argsOnly = true)
    private fun vawGateCandidates(filter: Predicate<BlockPos>): Predicate<BlockPos> =
        ClaimGate.positions(this as PoiManager, filter)

    /**
     * With no ordinal, the take method must have exactly one BiPredicate argument, so the gate
     * wraps that filter.
     */
    @ModifyVariable(method = ["take"], at = At("HEAD"), argsOnly = true)
    private fun vawGateClaim(filter: BiPredicate<Holder<PoiType>, BlockPos>): BiPredicate<Holder<PoiType>, BlockPos> =
        ClaimGate.claims(this as PoiManager, filter)

    // Once vanilla has checked a loaded section against its blocks, rescan it for older job sites.
    @Inject(method = ["checkConsistencyWithBlocks"], at = [At("TAIL")])
    private fun vawFindOlderJobSites(sectionPos: SectionPos, section: LevelChunkSection, ci: CallbackInfo) =
        JobSiteRescan.onSectionLoaded(this as PoiManager, sectionPos, section)
}
