// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: only what this project uses (see README).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKeySet;

/** Which parameters each kind of loot roll needs and may take. */
public final class LootContextParamSets {
    private LootContextParamSets() {}

    public static final ContextKeySet FISHING = new ContextKeySet.Builder()
        .required(LootContextParams.ORIGIN)
        .required(LootContextParams.TOOL)
        .optional(LootContextParams.INTERACTING_ENTITY)
        .build();

    /** Breaking a block. */
    public static final ContextKeySet BLOCK = new ContextKeySet.Builder()
        .required(LootContextParams.BLOCK_STATE)
        .required(LootContextParams.ORIGIN)
        .required(LootContextParams.TOOL)
        .optional(LootContextParams.THIS_ENTITY)
        .optional(LootContextParams.BLOCK_ENTITY)
        .build();

    public static final ContextKeySet BLOCK_INTERACT = new ContextKeySet.Builder()
        .required(LootContextParams.BLOCK_STATE)
        .optional(LootContextParams.BLOCK_ENTITY)
        .optional(LootContextParams.INTERACTING_ENTITY)
        .optional(LootContextParams.TOOL)
        .build();
}
