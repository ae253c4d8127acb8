package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.Stack
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.requirement.ItemRef

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/** Resolve a namespaced item id to its [Item]; air for an unknown id. */
fun itemOf(id: String): Item =
    Identifier.tryParse(id)?.let(BuiltInRegistries.ITEM::getValue) ?: Items.AIR

/** The namespaced id of this item — the inverse of [itemOf]. */
val Item.id: String get() = BuiltInRegistries.ITEM.getKey(this).toString()

/** Full identity (item + components) of a live stack — what the core matches against. */
val ItemStack.kind: ItemKind get() = ItemKind(item.id, ItemComponents.read(this))

/** Quantified identity of a stack; `null` when it is empty. */
fun ItemStack.toStack(): Stack? =
    if (isEmpty) null else Stack(item.id, count, ItemComponents.read(this))

/** This stack satisfies `ref` — the tag-aware match through the item catalog. */
fun ItemStack.matches(ref: ItemRef): Boolean = !isEmpty && matches(McItemCatalog, kind, ref)

/** [ItemStack.matches] with the stack passed first. */
@JvmName("stackMatches")
fun matches(stack: ItemStack, ref: ItemRef): Boolean = stack.matches(ref)

/** This stack is exactly `kind` — same namespaced item and same components. */
fun ItemStack.isKind(kind: ItemKind): Boolean =
    !isEmpty && item.id == kind.id && ItemComponents.read(this) == kind.components

/** Materialize an identity as a stack — item plus the components it carried. */
fun ItemKind.toItemStack(): ItemStack = ItemStack(itemOf(id)).also { ItemComponents.write(it, components) }
