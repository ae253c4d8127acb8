package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.more.profession.ClaimRule
import dev.garnorio.vaw.more.profession.MoreProfession
import dev.garnorio.vaw.more.logic.uniform.HatOff
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.level.block.Block
import vectorwing.farmersdelight.common.block.CabinetBlock
import vectorwing.farmersdelight.common.registry.ModBlocks

/** Workstation and trades for the chef. */
object Chef {
    /** Every registered block that is a Farmer's Delight cabinet. */
    private fun cabinets(): List<Block> {
        // Runs before the registry scan so that ModBlocks is set up first; the filter only finds
        // cabinets already registered.
        ModBlocks.touch()
        // Scans the whole block registry on every call, so the list reflects what is registered at
        // that moment.
        return BuiltInRegistries.BLOCK.filter { block -> block is CabinetBlock }
    }

    /** The chef profession: cabinets as workstations, claimed by the shelf-touching rule. */
    val profession = MoreProfession(
        path = "chef",
        jobSites = ::cabinets,
        claimable = ClaimRule.SHELF_TOUCHING,
        job = ChefJob,
        pantry = ChefPantry,
        workSound = SoundEvents.VILLAGER_WORK_BUTCHER,
        uniform = { ChefHat.ITEM },
        uniformAsset = ChefHat.ASSET,
        hatOff = HatOff.AT_BEDTIME,
        trades = ChefTrades.offers,
        setup = ChefTables::register,
    )
}
