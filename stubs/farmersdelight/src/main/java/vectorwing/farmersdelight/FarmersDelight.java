// Stand-in for Farmer's Delight's mod initializer: only what this project uses (see README).
package vectorwing.farmersdelight;

import net.fabricmc.api.ModInitializer;
import vectorwing.farmersdelight.common.registry.ModBlockEntityTypes;
import vectorwing.farmersdelight.common.registry.ModBlocks;
import vectorwing.farmersdelight.common.registry.ModItems;
import vectorwing.farmersdelight.common.registry.ModRecipeSerializers;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/** Starts the mod: registers its blocks, items, block entity types, recipe types and recipe serializers. */
public class FarmersDelight implements ModInitializer {
    public static final String MODID = "farmersdelight";

    @Override
    public void onInitialize() {
        ModBlocks.touch();
        ModItems.touch();
        ModBlockEntityTypes.touch();
        ModRecipeTypes.touch();
        ModRecipeSerializers.touch();
    }
}
