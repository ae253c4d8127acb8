// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes when broken and when placed. */
public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");

    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    public SoundType(SoundEvent breakSound, SoundEvent placeSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    /** The "block.<material>.break" and "block.<material>.place" sounds. */
    private static SoundType of(String material) {
        return new SoundType(
            SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".break")),
            SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".place")));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
