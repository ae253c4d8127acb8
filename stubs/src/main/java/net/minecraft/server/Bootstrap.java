// Stand-in for Minecraft's net.minecraft.server.Bootstrap: only what this project uses (see README).
package net.minecraft.server;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

/**
 * The game's start: every built-in registry gets its content, as the classes that hold it load
 * (blocks before their items), and the points of interest are registered. Once per run; later
 * calls do nothing.
 */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        List.of(Fluids.EMPTY, Blocks.AIR, Items.AIR, BlockEntityType.CHEST, EntityType.VILLAGER, Potions.WATER,
            SoundEvents.HOE_TILL, DataComponents.FOOD, DamageTypes.REGISTRY, VillagerProfession.NONE);
        PoiTypes.bootstrap(BuiltInRegistries.POINT_OF_INTEREST_TYPE);
    }
}
