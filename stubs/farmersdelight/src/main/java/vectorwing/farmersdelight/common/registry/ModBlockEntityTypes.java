// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModBlockEntityTypes: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import vectorwing.farmersdelight.FarmersDelight;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/** Farmer's Delight's block entity types, registered in {@link BuiltInRegistries#BLOCK_ENTITY_TYPE} when this class loads. */
public final class ModBlockEntityTypes {
    /**
     * Each type in this stub has an empty set of valid blocks, unlike Farmer's Delight, whose
     * types name the blocks they belong to.
     */
    public static final Supplier<BlockEntityType<AbstractStoveBlockEntity>> STOVE =
        register("stove", new BlockEntityType<>((pos, state) -> new AbstractStoveBlockEntity(pos, state) {}, Set.of()));
    public static final Supplier<BlockEntityType<CookingPotBlockEntity>> COOKING_POT =
        register("cooking_pot", new BlockEntityType<>(CookingPotBlockEntity::new, Set.of()));
    public static final Supplier<BlockEntityType<SkilletBlockEntity>> SKILLET =
        register("skillet", new BlockEntityType<>(SkilletBlockEntity::new, Set.of()));
    public static final Supplier<BlockEntityType<CuttingBoardBlockEntity>> CUTTING_BOARD =
        register("cutting_board", new BlockEntityType<>(CuttingBoardBlockEntity::new, Set.of()));

    private ModBlockEntityTypes() {}

    /** Loads the class, so its types are registered. */
    public static void touch() {}

    /**
     * This stub registers each type at once as the class loads, unlike Farmer's Delight, which
     * uses deferred registration.
     */
    private static <T extends BlockEntity> Supplier<BlockEntityType<T>> register(String path, BlockEntityType<T> type) {
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath(FarmersDelight.MODID, path), type);
        return () -> type;
    }
}
