// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what this project uses (see README).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level: its type, position, rotation, motion, pose, the vehicle it rides and its
 * passengers, its tags, and the Fabric attachments (kept in a plain map). Nothing moves by itself:
 * there is no physics, and a passenger sits where its vehicle says.
 */
public abstract class Entity implements AttachmentTarget {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Pose pose = Pose.STANDING;
    private boolean onGround = true;
    private boolean removed;
    private boolean invisible;
    private boolean shiftKeyDown;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** Ticks before this entity may board a vehicle again (forced boarding ignores it). */
    private int boardingCooldown;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    protected final RandomSource random = RandomSource.create();
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ---- identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    // ---- tags

    /** Adds a tag; false when it was already there. */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    /** The same set as {@link #entityTags()}. */
    public Set<String> getEntityTags() {
        return tags;
    }

    // ---- position and rotation

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Moves the entity there at once; its passengers come along. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        for (Entity passenger : passengers) {
            positionRider(passenger);
        }
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /** The unit vector the entity looks along (yaw 0 faces south, +z; pitch up is negative). */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double flat = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    // ---- size

    protected EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public AABB getBoundingBox() {
        return getDimensions(pose).makeBoundingBox(x, y, z);
    }

    public float getBbWidth() {
        return getDimensions(pose).width();
    }

    public float getBbHeight() {
        return getDimensions(pose).height();
    }

    public float getEyeHeight() {
        return getDimensions(pose).eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /** Where the eyes are; positions are not interpolated here, so this is the same for every part of a tick. */
    public Vec3 getEyePosition(float partialTicks) {
        return getEyePosition();
    }

    /** How high a step this entity walks up without jumping. */
    public float maxUpStep() {
        return 0.6f;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    // ---- state

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Whether the block the entity stands in holds a fluid. */
    public boolean isInLiquid() {
        return !level.getFluidState(blockPosition()).isEmpty();
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Takes the entity out of the world: it leaves its vehicle and its passengers get off. */
    public void discard() {
        ejectPassengers();
        stopRiding();
        removed = true;
    }

    // ---- distances

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- riding

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * Gets on {@code vehicle}. Without {@code force} it fails while the boarding cooldown runs.
     * Fails for itself, a removed vehicle, or the vehicle it already rides.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == null || vehicle == this || vehicle == this.vehicle || vehicle.isRemoved()) {
            return false;
        }
        if (!force && boardingCooldown > 0) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    /** Puts a passenger at this vehicle's attachment point for it. */
    protected void positionRider(Entity passenger) {
        Vec3 at = getPassengerAttachmentPoint(passenger, getDimensions(pose), 1.0f);
        passenger.setPos(x + at.x, y + at.y, z + at.z);
    }

    /** Where on this vehicle a passenger sits, relative to the vehicle's position: on top of it. */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height() * scale, 0.0);
    }

    /** Where this passenger is fixed to {@code vehicle}, relative to its own position: its feet. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return new Vec3(0.0, 0.0, 0.0);
    }

    /** Whether this entity, as a passenger, may steer its vehicle. */
    public boolean canControlVehicle() {
        return true;
    }

    // ---- effects and drops

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    /** Drops {@code stack} as an item entity where this entity is; null for an empty stack. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- saving

    /** Whether the entity is written when its chunk is saved. */
    public boolean shouldBeSaved() {
        return !removed && !isPassenger();
    }

    /** Writes the entity as a passenger of the vehicle being saved; false when it is not saved. */
    public boolean saveAsPassenger(ValueOutput output) {
        if (removed) {
            return false;
        }
        saveWithoutId(output);
        return true;
    }

    /** Reads the entity's saved data, as the game loads a saved entity. */
    public void load(ValueInput input) {
        readAdditionalSaveData(input);
    }

    /** Reads the entity's own saved fields; nothing here. */
    protected void readAdditionalSaveData(ValueInput input) {
    }

    /** Writes the entity's data, without its type id. */
    public void saveWithoutId(ValueOutput output) {
        output.store("UUID", Codec.STRING, uuid.toString());
        if (!tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        }
    }

    // ---- ticking

    /** One tick: the counters advance and a passenger is put back on its vehicle. */
    public void tick() {
        tickCount++;
        if (boardingCooldown > 0) {
            boardingCooldown--;
        }
        if (vehicle != null) {
            if (vehicle.isRemoved()) {
                stopRiding();
            } else {
                vehicle.positionRider(this);
            }
        }
    }

    // ---- Fabric attachments

    @Override
    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return value == null ? (A) attachments.remove(type) : (A) attachments.put(type, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> A removeAttached(AttachmentType<A> type) {
        return (A) attachments.remove(type);
    }

    @Override
    public boolean hasAttached(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " at " + x + ", " + y + ", " + z + "]";
    }
}
