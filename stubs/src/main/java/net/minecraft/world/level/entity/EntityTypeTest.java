// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only what this project uses (see README).
package net.minecraft.world.level.entity;

/** Picks the entities of one kind out of a broader kind: a cast that gives null when it does not fit. */
public interface EntityTypeTest<B, T extends B> {
    /** {@code entity} as a T, or null when it is not one. */
    T tryCast(B entity);

    Class<? extends B> getBaseClass();

    /** The test that accepts instances of {@code type}. */
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) { return type.isInstance(entity) ? type.cast(entity) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return type; }
        };
    }
}
