// Stand-in for Minecraft's net.minecraft.world.entity.Display: only what this project uses (see README).
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An entity that only shows something: how it is transformed, how it turns to face the camera,
 * and a fixed brightness (null when the world's light is used). Nothing is drawn in the stand-in;
 * the settings are kept.
 */
public abstract class Display extends Entity {
    private Transformation transformation;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private Brightness brightnessOverride;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The transformation, or null when none was set. */
    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public BillboardConstraints getBillboardConstraints() {
        return billboardConstraints;
    }

    public void setBillboardConstraints(BillboardConstraints billboardConstraints) {
        this.billboardConstraints = billboardConstraints;
    }

    public Brightness getBrightnessOverride() {
        return brightnessOverride;
    }

    public void setBrightnessOverride(Brightness brightnessOverride) {
        this.brightnessOverride = brightnessOverride;
    }

    /** How a display turns toward the viewer: not at all, or fully around its centre. */
    public enum BillboardConstraints {
        FIXED,
        CENTER
    }

    /** A display that shows an item stack. */
    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.FIXED;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemStack(ItemStack itemStack) {
            this.itemStack = itemStack;
        }

        public ItemDisplayContext getItemTransform() {
            return itemTransform;
        }

        public void setItemTransform(ItemDisplayContext itemTransform) {
            this.itemTransform = itemTransform;
        }
    }

    /** A display that shows a block (the project uses it as an invisible seat). */
    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
