// Stand-in for MCA's net.conczin.mca.entity.VillagerEntityMCA: only what this project uses (see README).
package net.conczin.mca.entity;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.Set;
import net.conczin.mca.entity.ai.RangedWeaponHelper;
import net.conczin.mca.entity.ai.Traits;
import net.conczin.mca.entity.ai.brain.VillagerBrain;
import net.conczin.mca.entity.ai.brain.tasks.EquipmentTask;
import net.conczin.mca.entity.ai.relationship.AgeState;
import net.conczin.mca.entity.ai.relationship.Relationship;
import net.conczin.mca.registry.ProfessionsMCA;
import net.conczin.mca.resources.ClothingList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/**
 * An MCA villager: a villager with relationships, a home, MCA's own mind (mood, chores), traits,
 * an age stage and clothes. Guards and archers are the villagers with MCA's guard professions:
 * their brain's core puts on their kit ({@link EquipmentTask}); they fight the nearest hostile mob
 * in range, shooting it while they hold a bow or crossbow and striking it otherwise, and pick up
 * what fits in their inventory. The age stage follows the age: a child's 24000 ticks of growing up
 * are four equal stages, baby to teen.
 */
public class VillagerEntityMCA extends Villager implements VillagerLike<VillagerEntityMCA> {
    /** Ticks between two shots. */
    private static final int SHOT_INTERVAL = 20;
    /** An arrow's damage: the game's base 2 at the speed a mob shoots (1.6), rounded up. */
    private static final float ARROW_DAMAGE = 4.0f;
    private static final int GROWING_UP = 24000;

    private final Relationship relationships = new Relationship(this);
    private final Residency residency = new Residency();
    private final VillagerBrain villagerBrain = new VillagerBrain();
    private final Traits traits = new Traits();
    private AgeState ageState = AgeState.ADULT;
    private String clothes = "";
    private boolean clothingLocked;
    private int ticksUntilNextShot;

    public VillagerEntityMCA(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Monster.class) {
            @Override
            public boolean canUse() {
                return isGuard() && super.canUse();
            }
        });
        goalSelector.addGoal(1, new MeleeAttackGoal(this) {
            @Override
            public boolean canUse() {
                return isGuard() && RangedWeaponHelper.getWeaponHoldingHand(mob) == null && super.canUse();
            }
        });
    }

    /** Its brain's step; then a guard holding a bow or crossbow shoots at its living target, once every 20 ticks. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        LivingEntity target = getTarget();
        ticksUntilNextShot = Math.max(ticksUntilNextShot - 1, 0);
        if (isGuard() && target != null && target.isAlive() && RangedWeaponHelper.getWeaponHoldingHand(this) != null
                && ticksUntilNextShot == 0) {
            ticksUntilNextShot = SHOT_INTERVAL;
            performRangedAttack(target, 1.0f);
        }
    }

    /** What {@code weapon} shoots: an arrow for a bow or crossbow, never running out; nothing for anything else. */
    public ItemStack getProjectile(ItemStack weapon) {
        return weapon.getItem() instanceof ProjectileWeaponItem ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
    }

    /** Shoots {@code target} with what the held bow or crossbow loads ({@link #getProjectile}); the arrow hits at once. */
    public void performRangedAttack(LivingEntity target, float pull) {
        InteractionHand hand = RangedWeaponHelper.getWeaponHoldingHand(this);
        if (hand == null || getProjectile(getItemInHand(hand)).isEmpty() || !(level() instanceof ServerLevel level)) return;
        swing(hand);
        target.hurtServer(level, level.damageSources().arrow(null, this), ARROW_DAMAGE * pull);
    }

    /** A guard picks up whatever fits in its inventory (the loot of its fights); others what villagers do. */
    @Override
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return isGuard() ? getInventory().canAddItem(stack) : super.wantsToPickUp(level, stack);
    }

    public VillagerProfession getProfession() {
        return getVillagerData().profession().value();
    }

    public boolean isGuard() {
        return getProfession() == ProfessionsMCA.GUARD || getProfession() == ProfessionsMCA.ARCHER;
    }

    @Override
    protected Brain<?> makeBrain() {
        Brain<?> brain = super.makeBrain();
        registerGuardGoals(brain);
        return brain;
    }

    @Override
    public void refreshBrain(ServerLevel level) {
        super.refreshBrain(level);
        registerGuardGoals(getBrain());
    }

    private void registerGuardGoals(Brain<?> brain) {
        if (isGuard()) brain.addActivity(Activity.CORE, ImmutableList.of(Pair.of(0, equipmentTask())), Set.of(), Set.of());
    }

    /** The guard's task that puts on its kit; a host that calls the hooks mods wrap it with gives its own. */
    protected EquipmentTask equipmentTask() {
        return new EquipmentTask();
    }

    /** Reads what a villager's save holds and, of MCA's own, its traits (by name). */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("traits", Codec.STRING.listOf()).ifPresent(names -> names.forEach(name -> traits.addTrait(new Traits.Trait(name))));
    }

    @Override
    public void setAge(int age) {
        super.setAge(age);
        ageState = age >= 0 ? AgeState.ADULT : AgeState.values()[Math.max(0, (age + GROWING_UP) / (GROWING_UP / 4))];
    }

    public Brain<Villager> getMcaBrain() {
        return getBrain();
    }

    public Relationship getRelationships() {
        return relationships;
    }

    public Residency getResidency() {
        return residency;
    }

    public VillagerBrain getVillagerBrain() {
        return villagerBrain;
    }

    public Traits getTraits() {
        return traits;
    }

    public AgeState getAgeState() {
        return ageState;
    }

    public void setAgeState(AgeState ageState) {
        this.ageState = ageState;
    }

    @Override
    public String getClothes() {
        return clothes;
    }

    public void setClothes(String clothes) {
        this.clothes = clothes;
    }

    /** Whether the player has fixed this villager's clothes. */
    public boolean isClothingLocked() {
        return clothingLocked;
    }

    @Override
    public void randomizeClothes() {
        String drawn = ClothingList.getInstance().getPool(this).pick(getRandom().nextDouble());
        if (drawn != null) clothes = drawn;
    }
}
