// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: only what this project uses (see README).
package net.minecraft.world.item;

/** A fixed description of a stack (item, count, components) from which fresh stacks are made. */
public final class ItemStackTemplate {
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStackTemplate(Item item, int count) {
        this(new ItemStack(item, count));
    }

    /** The template of a stack as it is now; the stack must not be empty. */
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack has no template");
        return new ItemStackTemplate(stack.copy());
    }

    public Item item() { return stack.getItem(); }

    public int count() { return stack.getCount(); }

    /** A new stack as the template describes. */
    public ItemStack create() { return stack.copy(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStackTemplate t && ItemStack.matches(stack, t.stack);
    }

    @Override
    public int hashCode() { return stack.getItem().hashCode() * 31 + stack.getCount(); }

    @Override
    public String toString() { return "ItemStackTemplate[" + stack + "]"; }
}
