// Stand-in for MCA's net.conczin.mca.server.world.data.FamilyTreeNode: only what this project uses (see README).
package net.conczin.mca.server.world.data;

import java.util.UUID;
import java.util.stream.Stream;

/** A villager's entry in the family tree: its father and mother, either of which may be unknown (null). */
public class FamilyTreeNode {
    private final UUID father;
    private final UUID mother;

    public FamilyTreeNode(UUID father, UUID mother) {
        this.father = father;
        this.mother = mother;
    }

    /** The known parents. */
    public Stream<UUID> streamParents() {
        return Stream.of(father, mother).filter(parent -> parent != null);
    }
}
