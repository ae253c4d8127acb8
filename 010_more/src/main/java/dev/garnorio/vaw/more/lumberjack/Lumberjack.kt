/*
 * Defines the lumberjack profession: its work block, job, trades and work sound, plus a setup step
 * that adds the chopping block item to the functional blocks creative tab and clears Wood whenever
 * the server stops.
 */
package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.more.profession.ClaimRule
import dev.garnorio.vaw.more.profession.MoreProfession
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.CreativeModeTabs

object Lumberjack {
    /**
     * The block list is a lambda, so ChoppingBlock.BLOCK is read only when it is called, not when
     * this object is built.
     */
    val profession = MoreProfession(
        "lumberjack",
        { listOf(ChoppingBlock.BLOCK) },
        claimable = ClaimRule.ALWAYS,
        job = LumberjackJob,
        workSound = SoundEvents.WOOD_HIT,
        trades = LumberjackTrades,
        setup = {
            CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register { it.accept(ChoppingBlock.ITEM) }
            ServerLifecycleEvents.SERVER_STOPPED.register { Wood.clear() }
        },
    )
}
