// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: only what this project uses (see README).
package net.minecraft.network.codec;

/** Writes a value to a buffer of type B and reads it back. */
public interface StreamCodec<B, V> {
    void encode(B buffer, V value);

    V decode(B buffer);

    /** Writes nothing and always reads {@code value}. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V written) {
                if (!java.util.Objects.equals(written, value)) throw new IllegalStateException("Can't encode " + written + ", expected " + value);
            }

            @Override
            public V decode(B buffer) { return value; }
        };
    }
}
