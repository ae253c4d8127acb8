package dev.garnorio.vaw.attach

import com.mojang.serialization.Codec
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry
import net.fabricmc.fabric.api.attachment.v1.AttachmentType
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.util.ExtraCodecs
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import kotlin.math.min

object Cargo {
    /** Persistent record of the items given to the villager, with their counts. */
    val CARGO: AttachmentType<Map<Item, Int>> =
        AttachmentRegistry.create(Identifier.fromNamespaceAndPath("vaw", "cargo")) { b ->
            b.persistent(Codec.unboundedMap(BuiltInRegistries.ITEM.byNameCodec(), ExtraCodecs.POSITIVE_INT))
        }

    /**
     * Calling this loads the object, which registers CARGO with the attachment registry.
     */
    fun init() { check(CARGO.identifier().namespace == "vaw") }

    fun any(villager: Villager): Boolean = villager.getAttached(CARGO) != null

    /** Cargo record reconciled against the villager's real inventory, so it reads as what he
     *  still holds; a changed record is written back. */
    fun of(villager: Villager): Map<Item, Int> {
        // With no record, nothing was given, so nothing is reported or written.
        val recorded = villager.getAttached(CARGO) ?: return emptyMap()
        // Each entry is capped by what the inventory still holds. For example, 5 recorded wheat
        // with 3 in the inventory reads as 3, and with none left the entry drops out.
        val held =
            recorded.mapValues { (item, sent) -> min(sent, villager.inventory.countItem(item)) }
                .filterValues { it > 0 }
        // Only a changed record is written back, and one emptied this way removes the attachment.
        if (held != recorded) set(villager, held)
        return held
    }

    fun count(villager: Villager, item: Item): Int = of(villager)[item] ?: 0

    fun add(villager: Villager, item: Item, amount: Int) {
        if (amount <= 0) return
        set(villager, of(villager) + (item to count(villager, item) + amount))
    }

    /**
     * Lowers the recorded count; entries that drop to zero or below are removed. Callers remove
     * what already left the inventory, so the record before reconciling is lowered.
     */
    fun remove(villager: Villager, item: Item, amount: Int) {
        if (amount <= 0) return
        val recorded = villager.getAttached(CARGO) ?: return
        set(villager, recorded + (item to (recorded[item] ?: 0) - amount))
    }

    fun clear(villager: Villager) {
        villager.removeAttached(CARGO)
    }

    private fun set(villager: Villager, cargo: Map<Item, Int>) {
        // POSITIVE_INT rejects zero and negatives, so such entries are dropped before saving. For
        // example, 3 held minus 5 removed leaves no entry.
        val kept = cargo.filterValues { it > 0 }
        if (kept.isEmpty()) villager.removeAttached(CARGO) else villager.setAttached(CARGO, kept)
    }
}
