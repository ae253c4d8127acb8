// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModBlocks: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

/** Farmer's Delight's blocks; the stand-in registers none itself (a host or test registers the ones it builds). */
public final class ModBlocks {
    private ModBlocks() {}

    /** Loads the class, so its blocks are registered before anyone scans the registry. */
    public static void touch() {}
}
