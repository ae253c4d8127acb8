// Stand-in for Minecraft's net.minecraft.tags.PoiTypeTags: only what this project uses (see README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/** Point-of-interest tag keys in the minecraft namespace; their members come from data. */
public final class PoiTypeTags {
    private PoiTypeTags() {}

    public static final TagKey<PoiType> ACQUIRABLE_JOB_SITE =
        TagKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("acquirable_job_site"));
}
