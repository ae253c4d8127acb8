// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what this project uses (see README).
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

/** A plain buffer for stream codecs: values are read back in the order they were written. */
public class RegistryFriendlyByteBuf {
    private final Deque<Object> values = new ArrayDeque<>();

    public void write(Object value) { values.addLast(value); }

    public Object read() { return values.removeFirst(); }
}
