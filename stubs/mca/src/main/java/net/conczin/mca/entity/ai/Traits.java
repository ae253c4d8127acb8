// Stand-in for MCA's net.conczin.mca.entity.ai.Traits: only what this project uses (see README).
package net.conczin.mca.entity.ai;

import java.util.HashSet;
import java.util.Set;

/** A villager's traits, a plain set. */
public class Traits {
    public static final Trait VEGETARIAN = new Trait("vegetarian");

    private final Set<Trait> traits = new HashSet<>();

    public boolean hasTrait(Trait trait) {
        return traits.contains(trait);
    }

    public void addTrait(Trait trait) {
        traits.add(trait);
    }

    /** One trait, by name. */
    public record Trait(String name) {
    }
}
