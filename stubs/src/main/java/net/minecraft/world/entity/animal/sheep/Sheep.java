// Stand-in for Minecraft's net.minecraft.world.entity.animal.sheep.Sheep: only what this project uses (see README).
package net.minecraft.world.entity.animal.sheep;

import com.mojang.serialization.Codec;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A sheep of a colour (white unless set), saved as {@code Color} (the colour's number); fed, it
 * breeds its own kind. Shorn, its wool drops where it stands and it stays bare until its wool has
 * grown back, {@link #REGROW_TICKS} later. Killed, it drops by its colour's loot table
 * ({@code entities/sheep/<colour>}: its mutton and its wool), or when bare by the sheep's own.
 */
public class Sheep extends Animal implements Shearable {
    public static final int REGROW_TICKS = 1200;

    private DyeColor color = DyeColor.WHITE;
    /** Ticks until the wool has grown back; 0 while the sheep has its wool. */
    private int bare;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return bare > 0;
    }

    /** One wool of the sheep's colour drops, through {@link #spawnAtLocation}. */
    @Override
    public void shear(ServerLevel level, SoundSource source, ItemStack tool) {
        bare = REGROW_TICKS;
        spawnAtLocation(level, new ItemStack(BuiltInRegistries.ITEM.getValue(
            Identifier.withDefaultNamespace(color.name().toLowerCase(Locale.ROOT) + "_wool"))));
    }

    @Override
    public Optional<ResourceKey<LootTable>> getLootTable() {
        if (isSheared()) return super.getLootTable();
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.withDefaultNamespace("entities/sheep/" + color.name().toLowerCase(Locale.ROOT))));
    }

    @Override
    public void saveWithoutId(ValueOutput output) {
        super.saveWithoutId(output);
        output.store("Color", Codec.INT, color.ordinal());
    }

    @Override
    public boolean readyForShearing() {
        return isAlive() && !isSheared() && !isBaby();
    }

    @Override
    public Sheep getBreedOffspring(ServerLevel level, AgeableMob partner) {
        Sheep lamb = EntityType.SHEEP.create(level, EntitySpawnReason.BREEDING);
        if (lamb != null) lamb.setColor(color);
        return lamb;
    }

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        if (bare > 0) bare--;
    }
}
