// Stand-in for MCA's net.conczin.mca.entity.ai.brain.tasks.EquipmentTask: only what this project uses (see README).
package net.conczin.mca.entity.ai.brain.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.conczin.mca.entity.EquipmentSet;
import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.MemoryModuleTypeMCA;
import net.conczin.mca.server.world.data.villageComponents.VillageGuardsManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

/**
 * A guard's or archer's task that puts on its kit, the {@link EquipmentSet} its village gives its guards
 * (level 0's without a village): the kit's weapon in the main hand, its off-hand item in the off hand,
 * and in each armour slot the best-protecting of what it wears there, the kit's piece and the pieces it
 * carries. It runs while the guard does not remember wearing its armour, and then remembers it.
 */
public class EquipmentTask extends Behavior<VillagerEntityMCA> {
    public EquipmentTask() {
        super(Map.of(MemoryModuleTypeMCA.WEARS_ARMOR, MemoryStatus.VALUE_ABSENT));
    }

    @Override
    protected void start(ServerLevel level, VillagerEntityMCA villager, long now) {
        EquipmentSet kit = villager.getResidency().getHomeVillage()
            .map(village -> village.getVillageGuardsManager().getGuardEquipment(villager.getProfession()))
            .orElseGet(() -> new VillageGuardsManager().getGuardEquipment(villager.getProfession()));
        if (kit.mainHand() instanceof ProjectileWeaponItem) equipBestRanged(villager, kit.mainHand());
        else equipBestWeapon(villager, kit.mainHand());
        setItemSlot(villager, EquipmentSlot.OFFHAND, new ItemStack(kit.getOffHand()));
        equipBestArmor(villager, EquipmentSlot.HEAD, kit.head());
        equipBestArmor(villager, EquipmentSlot.CHEST, kit.chest());
        equipBestArmor(villager, EquipmentSlot.LEGS, kit.legs());
        equipBestArmor(villager, EquipmentSlot.FEET, kit.feet());
        villager.getBrain().setMemory(MemoryModuleTypeMCA.WEARS_ARMOR, true);
    }

    protected void equipBestArmor(VillagerEntityMCA villager, EquipmentSlot slot, Item item) {
        ItemStack best = villager.getItemBySlot(slot);
        List<ItemStack> offered = new ArrayList<>(List.of(new ItemStack(item)));
        offered.addAll(villager.getInventory().getItems());
        for (ItemStack stack : offered) {
            Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
            if (equippable != null && equippable.slot() == slot && (best.isEmpty() || armour(stack, slot) > armour(best, slot))) {
                best = stack;
            }
        }
        setItemSlot(villager, slot, best);
    }

    protected void equipBestWeapon(VillagerEntityMCA villager, Item item) {
        setItemSlot(villager, EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    protected void equipBestRanged(VillagerEntityMCA villager, Item item) {
        setItemSlot(villager, EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    /**
     * The task's every call of the villager's {@code setItemSlot}; a host that calls the hooks mods wrap
     * those calls with (mixins are not applied) gives its own.
     */
    protected void setItemSlot(VillagerEntityMCA villager, EquipmentSlot slot, ItemStack stack) {
        villager.setItemSlot(slot, stack);
    }

    private static double armour(ItemStack stack, EquipmentSlot slot) {
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        return modifiers == null ? 0.0 : modifiers.compute(Attributes.ARMOR, 0.0, slot);
    }
}
