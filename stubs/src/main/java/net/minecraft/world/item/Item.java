// Stand-in for Minecraft's net.minecraft.world.item.Item: only what this project uses (see README).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kind of item: its id, how many fit in a stack, how much damage it takes before it breaks,
 * and the components every new stack of it starts with.
 */
public class Item implements ItemLike {
    /** The item of each block, filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final String descriptionId;
    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainder;
    final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.descriptionId = properties.descriptionId();
        this.maxDamage = properties.maxDamage;
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.craftingRemainder = properties.craftingRemainder;
        this.components = new LinkedHashMap<>(properties.components);
    }

    /** The item made for a block, or air when the block has none. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR; // makes sure the vanilla items, and so their blocks' entries, exist
        return BY_BLOCK.getOrDefault(block, air);
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    int getMaxDamage() { return maxDamage; }

    /** What a crafting grid gives back for this item once it is used up, or null. */
    public Item getCraftingRemainder() { return craftingRemainder; }

    public String getDescriptionId() { return descriptionId; }

    /** The item's name: its description id, to be translated. */
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /**
     * A tool mining a block loses the tool's damage per block, unless the block breaks at once.
     * Returns whether the stack took part.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        Tool tool = stack.get(DataComponents.TOOL);
        if (tool == null) return false;
        if (level instanceof ServerLevel serverLevel && tool.damagePerBlock() > 0
                && state.getDestroySpeed(level, pos) != 0.0f) {
            stack.hurtAndBreak(tool.damagePerBlock(), serverLevel, null, item -> { });
        }
        return true;
    }

    @Override
    public String toString() {
        return id == null ? "unregistered item" : id.identifier().toString();
    }

    /** How an item is made: its id, stack size, durability and starting components. */
    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockDescription;
        private int maxStackSize = 64;
        private int maxDamage;
        private Item craftingRemainder;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Worn in {@code slot}. */
        public Properties equippable(EquipmentSlot slot) {
            return component(DataComponents.EQUIPPABLE, Equippable.builder(slot).build());
        }

        /** Names the item like the block it places ("block.ns.path"). */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescription = true;
            return this;
        }

        Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            return this;
        }

        Properties craftRemainder(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        private String descriptionId() {
            if (id == null) return "item.unregistered";
            String prefix = blockDescription ? "block." : "item.";
            return prefix + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        }
    }
}
