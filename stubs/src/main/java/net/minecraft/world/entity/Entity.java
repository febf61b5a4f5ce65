// Stand-in for Minecraft's Entity: position, motion, rotation, persistent and synched data, passengers and ticking, for running the mod without the game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.network.NetworkHooks;

public abstract class Entity {
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        // Whether the entity is gone for good (killed or discarded).
        public boolean m_146965_() {
            return destroy;
        }

        public boolean m_146966_() {
            return save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity passenger, double x, double y, double z);
    }

    protected static final AtomicInteger f_19843_ = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = f_19843_.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private float eyeHeight;
    private boolean onGround;
    private int ticksFrozen;
    private float maxUpStep;
    private Vec3 stuckSpeedMultiplier = Vec3.f_82478_;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19794_;
    public int f_19797_;
    public float f_19789_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public int f_19802_;

    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;

    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean glowing;
    private boolean customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private int airSupply = 300;
    protected boolean f_19798_;
    protected boolean f_19799_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.eyeHeight = m_6380_(Pose.STANDING, dimensions);
        m_8097_();
        m_6034_(0.0D, 0.0D, 0.0D);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    // ---- identity ----

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return f_19820_;
    }

    public String m_20149_() {
        return f_19820_.toString();
    }

    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    // Moves the entity into another level object (used when it changes dimension).
    public void m_284535_(Level level) {
        this.level = level;
    }

    public net.minecraft.server.MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.m_7654_() : null;
    }

    /**
     * Empty here; Minecraft's version refreshes the entity's size when the synched pose changes.
     */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // Forge: multi-part entities list their parts.
    public boolean isMultipartEntity() {
        return false;
    }

    public net.minecraftforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    // Forge: whether a passenger is drawn sitting.
    public boolean shouldRiderSit() {
        return true;
    }

    public boolean m_7306_(Entity entity) {
        return this == entity;
    }

    public boolean m_7307_(Entity other) {
        return false;
    }

    // ---- position and rotation ----

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return blockPosition;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    public float m_20192_() {
        return eyeHeight;
    }

    protected float m_6380_(Pose pose, EntityDimensions size) {
        return size.f_20378_ * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    // Where the light is sampled for drawing.
    public Vec3 m_7371_(float partial) {
        return m_20299_(partial);
    }

    public Vec3 m_20299_(float partial) {
        return m_20318_(partial).m_82520_(0.0D, m_20192_(), 0.0D);
    }

    // Position between the last tick's and this tick's, by the partial tick.
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partial, f_19855_ + (m_20186_() - f_19855_) * partial,
                f_19856_ + (m_20189_() - f_19856_) * partial);
    }

    public void m_20343_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.m_274561_(x, y, z);
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(dimensions.m_20393_(position));
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_20219_(Vec3 pos) {
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot);
    }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
        for (Entity passenger : passengers) {
            m_7332_(passenger);
        }
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) {
            yRot = yaw;
        }
    }

    public void m_146926_(float pitch) {
        if (Float.isFinite(pitch)) {
            // Minecraft's setXRot keeps any finite pitch unclamped; callers such as absMoveTo do
            // the clamping there.
            xRot = Math.max(-90.0F, Math.min(90.0F, pitch));
        }
    }

    // The yaw and pitch eased from last tick's to this tick's by the partial tick.
    public float m_5675_(float partial) {
        return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial;
    }

    public float m_5686_(float partial) {
        return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yaw) {
    }

    public void m_5618_(float yaw) {
    }

    // The look direction from pitch and yaw.
    public Vec3 m_20252_(float partial) {
        // The partial tick is ignored here; Minecraft eases the pitch and yaw by it before making
        // the vector.
        return Vec3.m_82498_(xRot, yRot);
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public Direction m_6350_() {
        return Direction.m_122407_((int) Math.floor(yRot / 90.0D + 0.5D) & 3);
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public double m_20238_(Vec3 point) {
        return position.m_82557_(point);
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- size and box ----

    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB box) {
        bb = box;
    }

    public AABB m_6921_() {
        return bb.m_82400_(0.5D);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public void m_6210_() {
        // Minecraft also posts Forge's size event and, on the server, moves a grown entity into
        // free space; neither happens here.
        dimensions = m_6972_(pose);
        eyeHeight = m_6380_(pose, dimensions);
        m_20011_(dimensions.m_20393_(position));
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6210_();
    }

    public boolean m_6000_(double x, double y, double z) {
        return m_6783_(m_20275_(x, y, z));
    }

    public boolean m_6783_(double distanceSqr) {
        // Minecraft compares against (size × 64 × view scale)², view scale being 1 by default; the
        // extra 16 here reaches four times as far.
        double size = bb.m_82362_() * 64.0D;
        return distanceSqr < size * size * 16.0D;
    }

    // ---- motion ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
    }

    public void m_7334_(Entity entity) {
        if (m_20365_(entity)) {
            return;
        }
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        double most = Math.max(Math.abs(dx), Math.abs(dz));
        if (most >= 0.01D) {
            most = Math.sqrt(most);
            double scale = Math.min(1.0D, 1.0D / most) * 0.05D;
            dx = dx / most * scale;
            dz = dz / most * scale;
            if (!m_20160_() && m_6094_()) {
                m_5997_(-dx, 0.0D, -dz);
            }
            if (!entity.m_20160_() && entity.m_6094_()) {
                entity.m_5997_(dx, 0.0D, dz);
            }
        }
    }

    // Moves by the given amount, axis by axis; an axis that meets a shape stops there and sets the collision flags.
    // A blocked walk on the ground steps up by the step height when there is room.
    public void m_6478_(MoverType type, Vec3 movement) {
        // In Minecraft the no-physics branch comes first, so such an entity keeps its stuck
        // multiplier; the game also backs sneaking players off ledges, applies block speed factors
        // and checks blocks the entity is inside, which this stub does not.
        if (stuckSpeedMultiplier.m_82556_() > 1.0E-7D) {
            movement = movement.m_82542_(stuckSpeedMultiplier.f_82479_, stuckSpeedMultiplier.f_82480_, stuckSpeedMultiplier.f_82481_);
            stuckSpeedMultiplier = Vec3.f_82478_;
            m_20256_(Vec3.f_82478_);
        }
        if (f_19794_ || level == null) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        Vec3 allowed = collide(bb, movement);
        boolean blockedSideways = allowed.f_82479_ != movement.f_82479_ || allowed.f_82481_ != movement.f_82481_;
        boolean grounded = onGround || allowed.f_82480_ != movement.f_82480_ && movement.f_82480_ < 0.0D;
        if (blockedSideways && grounded && maxUpStep > 0.0F) {
            AABB raised = bb.m_82386_(0.0D, maxUpStep, 0.0D);
            if (level.m_45756_(this, raised)) {
                Vec3 stepped = collide(raised, new Vec3(movement.f_82479_, 0.0D, movement.f_82481_));
                if (stepped.m_165925_() > allowed.m_165925_()) {
                    Vec3 down = collide(raised.m_82386_(stepped.f_82479_, 0.0D, stepped.f_82481_), new Vec3(0.0D, -maxUpStep, 0.0D));
                    allowed = new Vec3(stepped.f_82479_, maxUpStep + down.f_82480_, stepped.f_82481_);
                }
            }
        }
        double dx = allowed.f_82479_, dy = allowed.f_82480_, dz = allowed.f_82481_;
        f_19862_ = dx != movement.f_82479_ || dz != movement.f_82481_;
        f_19863_ = dy != movement.f_82480_;
        onGround = dy != movement.f_82480_ && movement.f_82480_ < 0.0D;
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2D, m_20189_());
        m_7840_(dy, onGround, level.m_8055_(below), below);
        if (f_19862_ || f_19863_) {
            m_20334_(dx != movement.f_82479_ ? 0.0D : deltaMovement.f_82479_,
                    dy != movement.f_82480_ ? 0.0D : deltaMovement.f_82480_,
                    dz != movement.f_82481_ ? 0.0D : deltaMovement.f_82481_);
        }
    }

    // How far the box can go along the movement: y first, then x, then z; each axis stops where it meets a shape.
    private Vec3 collide(AABB box, Vec3 movement) {
        // Minecraft also collides with the world border and hard-collision entities, and takes z
        // before x when z is the larger move; here x always goes first.
        List<AABB> parts = new ArrayList<>();
        for (var shape : level.m_186434_(this, box.m_82369_(movement))) parts.addAll(shape.toAabbs());
        double dx = movement.f_82479_, dy = movement.f_82480_, dz = movement.f_82481_;
        for (AABB p : parts)
            if (p.f_82288_ < box.f_82291_ && p.f_82291_ > box.f_82288_ && p.f_82290_ < box.f_82293_ && p.f_82293_ > box.f_82290_)
                dy = clip(dy, box.f_82289_, box.f_82292_, p.f_82289_, p.f_82292_);
        box = box.m_82386_(0.0D, dy, 0.0D);
        for (AABB p : parts)
            if (p.f_82289_ < box.f_82292_ && p.f_82292_ > box.f_82289_ && p.f_82290_ < box.f_82293_ && p.f_82293_ > box.f_82290_)
                dx = clip(dx, box.f_82288_, box.f_82291_, p.f_82288_, p.f_82291_);
        box = box.m_82386_(dx, 0.0D, 0.0D);
        for (AABB p : parts)
            if (p.f_82288_ < box.f_82291_ && p.f_82291_ > box.f_82288_ && p.f_82289_ < box.f_82292_ && p.f_82292_ > box.f_82289_)
                dz = clip(dz, box.f_82290_, box.f_82293_, p.f_82290_, p.f_82293_);
        return new Vec3(dx, dy, dz);
    }

    // A move of d along one axis, cut short where the box (min to max) meets a shape part (lo to hi) ahead of it.
    private static double clip(double d, double min, double max, double lo, double hi) {
        if (d > 0.0D && lo >= max - 1.0E-7D) return Math.min(d, lo - max);
        if (d < 0.0D && hi <= min + 1.0E-7D) return Math.max(d, hi - min);
        return d;
    }

    public void m_274367_(float height) {
        maxUpStep = height;
    }

    // A block such as cobweb slows the next move by the multiplier.
    public void m_7601_(BlockState state, Vec3 multiplier) {
        f_19789_ = 0.0F;
        stuckSpeedMultiplier = multiplier;
    }

    public boolean m_5829_() {
        return false;
    }

    // Counts the distance fallen, cleared on landing.
    protected void m_7840_(double dy, boolean grounded, BlockState state, BlockPos pos) {
        // Minecraft first hands a landing with fall distance to the block's fallOn, the source of
        // fall damage; this stub only clears the distance.
        if (grounded) {
            f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // ---- flags ----

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Minecraft also lets through damage tagged to bypass invulnerability and makes fire-immune
     * entities invulnerable to fire damage; neither check is made here.
     */
    public boolean m_6673_(DamageSource source) {
        // Creative players get through invulnerability, as in the game.
        return m_213877_() || invulnerable && !(source.m_7639_() instanceof Player player && player.m_7500_());
    }

    public boolean m_20067_() {
        return silent;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean m_6047_() {
        return shiftKeyDown;
    }

    public boolean m_142038_() {
        return glowing;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_20072_() {
        return f_19798_;
    }

    public boolean m_20069_() {
        return f_19798_;
    }

    public boolean m_20077_() {
        return f_19799_;
    }

    public boolean m_6060_() {
        // Minecraft also answers false for fire-immune entities and, on the client, reads the
        // synched burning flag.
        return remainingFireTicks > 0;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public void m_146917_(int ticks) {
        ticksFrozen = ticks;
    }

    public int m_20146_() {
        return airSupply;
    }

    public void m_20301_(int air) {
        airSupply = air;
    }

    public int m_6062_() {
        return 300;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    // ---- names ----

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        customName = name;
    }

    public void m_20340_(boolean visible) {
        customNameVisible = visible;
    }

    protected Component m_5677_() {
        return type.m_20676_();
    }

    public Component m_7755_() {
        return customName != null ? customName : m_5677_();
    }

    // ---- removal ----

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        // Minecraft always detaches every passenger, leaves the vehicle only when the stored
        // reason destroys, and tells the level to drop the entity; here passengers go only on a
        // destroying reason and the vehicle always.
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason.m_146965_()) {
            m_20153_();
        }
        if (vehicle != null) {
            m_8127_();
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // ---- damage and interaction ----

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_142391_() {
        return true;
    }

    public ItemEntity m_19983_(ItemStack stack) {
        return m_20000_(stack, 0.0F);
    }

    // Drops a stack as an item entity at the entity's feet (raised by offset); empty stacks drop nothing.
    public ItemEntity m_20000_(ItemStack stack, float offset) {
        if (stack.m_41619_() || level == null || level.f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + offset, m_20189_(), stack);
        item.m_32060_();
        // With Forge, Minecraft adds the item to an active captured-drops list instead of the
        // level, and returns it even if the level refuses it.
        return level.m_7967_(item) ? item : null;
    }

    // ---- passengers ----

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean m_20363_(Entity entity) {
        return passengers.contains(entity);
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean m_20365_(Entity other) {
        return m_20201_() == other.m_20201_();
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) {
            return false;
        }
        for (Entity up = vehicle; up != null; up = up.vehicle) {
            if (up == this) {
                return false;
            }
        }
        // Without force, Minecraft also needs the rider's canRide (not sneaking, no boarding
        // cooldown) and Forge's mount event; this stub asks only the vehicle.
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        if (m_20159_()) {
            m_8127_();
        }
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        vehicle.m_7332_(this);
        return true;
    }

    public boolean m_20329_(Entity vehicle) {
        return m_7998_(vehicle, false);
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    protected void m_20348_(Entity passenger) {
        // Minecraft throws unless the passenger already names this vehicle, and on the server puts
        // a player ahead of a non-player first rider; this stub appends.
        passengers.add(passenger);
    }

    protected void m_20351_(Entity passenger) {
        // Minecraft also gives the rider a 60-tick boarding cooldown here.
        passengers.remove(passenger);
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20363_(passenger)) {
            double y = m_20186_() + m_6048_() + passenger.m_6049_();
            move.m_20372_(passenger, m_20185_(), y, m_20189_());
        }
    }

    public double m_6048_() {
        return dimensions.f_20378_ * 0.75D;
    }

    public double m_6049_() {
        return 0.0D;
    }

    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(m_20185_(), bb.f_82292_, m_20189_());
    }

    // One tick of a passenger: its own tick, then its vehicle places it.
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) {
            vehicle.m_7332_(this);
        }
    }

    // ---- ticking ----

    public void m_8119_() {
        m_6075_();
    }

    public void m_6075_() {
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // Minecraft's tick also deals fire damage every 20 ticks and updates water, lava, portals
        // and freezing; here the fire count just runs down.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (f_19802_ > 0) {
            f_19802_--;
        }
        // Minecraft removes the entity 64 blocks below the level's lowest build height rather than
        // at a fixed -128.
        if (m_20186_() < -128.0D) {
            m_146870_();
        }
    }

    // One tick as a level runs it: riders are ticked by their vehicle's turn, the rest tick on their own.
    public void levelTick() {
        if (m_213877_() || vehicle != null) {
            return;
        }
        f_19790_ = m_20185_();
        f_19791_ = m_20186_();
        f_19792_ = m_20189_();
        m_8119_();
        tickPassengers(this);
    }

    private static void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.m_20197_()) {
            if (!passenger.m_213877_() && passenger.m_20202_() == vehicle) {
                passenger.f_19790_ = passenger.m_20185_();
                passenger.f_19791_ = passenger.m_20186_();
                passenger.f_19792_ = passenger.m_20189_();
                passenger.m_6083_();
                tickPassengers(passenger);
            }
        }
    }

    // ---- dimensions ----

    public Entity m_5489_(ServerLevel destination) {
        return changeDimension(destination, null);
    }

    // Forge's travel: a copy of this entity is made in the destination, placed by the teleporter,
    // and this one is removed.
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        if (!(level instanceof ServerLevel current) || m_213877_()) {
            return null;
        }
        // Canceling Forge's travel event keeps the entity where it is.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) {
            return null;
        }
        m_20153_();
        m_8127_();
        // Minecraft's one-argument form passes the destination's portal forcer, and the copy is
        // placed by the teleporter's portal info, with no info ending the trip; here it keeps the
        // old coordinates and motion.
        Function<Boolean, Entity> reposition = portal -> {
            Entity copy = type.m_20615_(destination);
            if (copy == null) {
                return null;
            }
            copy.m_20361_(this);
            copy.m_7678_(m_20185_(), m_20186_(), m_20189_(), yRot, xRot);
            copy.m_20256_(deltaMovement);
            m_142687_(RemovalReason.CHANGED_DIMENSION);
            destination.m_7967_(copy);
            return copy;
        };
        Entity moved = teleporter == null ? reposition.apply(false)
                : teleporter.placeEntity(this, current, destination, yRot, reposition);
        if (!m_213877_()) {
            m_142687_(RemovalReason.CHANGED_DIMENSION);
        }
        return moved;
    }

    // Teleports within a level or into another one (as a copy there); flagged coordinates are relative.
    public boolean m_264318_(ServerLevel destination, double x, double y, double z, java.util.Set<RelativeMovement> relative,
            float yaw, float pitch) {
        double tx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float tyaw = relative.contains(RelativeMovement.Y_ROT) ? yRot + yaw : yaw;
        float tpitch = relative.contains(RelativeMovement.X_ROT) ? xRot + pitch : pitch;
        if (destination == level) {
            m_7678_(tx, ty, tz, tyaw, tpitch);
            m_5616_(tyaw);
            return true;
        }
        if (m_213877_()) {
            return false;
        }
        m_20153_();
        m_8127_();
        Entity copy = type.m_20615_(destination);
        if (copy == null) {
            return false;
        }
        copy.m_20361_(this);
        copy.m_7678_(tx, ty, tz, tyaw, tpitch);
        copy.m_5616_(tyaw);
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        destination.m_7967_(copy);
        return true;
    }

    // Takes over another entity's saved state (same id and data) after a dimension change.
    public void m_20361_(Entity other) {
        CompoundTag saved = other.m_20240_(new CompoundTag());
        m_20258_(saved);
    }

    // ---- saving ----

    public CompoundTag m_20240_(CompoundTag tag) {
        // Minecraft writes Pos and Motion as three-double lists, yaw and pitch as a two-float
        // Rotation list, and Fire and Air as shorts.
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("X", m_20185_());
        pos.m_128347_("Y", m_20186_());
        pos.m_128347_("Z", m_20189_());
        tag.m_128365_("Pos", pos);
        CompoundTag motion = new CompoundTag();
        motion.m_128347_("X", deltaMovement.f_82479_);
        motion.m_128347_("Y", deltaMovement.f_82480_);
        motion.m_128347_("Z", deltaMovement.f_82481_);
        tag.m_128365_("Motion", motion);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        if (customName != null) {
            // Minecraft saves the name as component JSON, keeping its style; here only the plain
            // text is kept, and loading makes a literal of it.
            tag.m_128359_("CustomName", customName.getString());
        }
        tag.m_128379_("CustomNameVisible", customNameVisible);
        tag.m_128379_("Silent", silent);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Glowing", glowing);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        if (!passengers.isEmpty()) {
            CompoundTag riders = new CompoundTag();
            for (Entity passenger : passengers) {
                CompoundTag rider = new CompoundTag();
                if (passenger.m_20086_(rider)) {
                    riders.m_128365_(String.valueOf(riders.m_128431_().size()), rider);
                }
            }
            tag.m_128365_("Passengers", riders);
        }
        return tag;
    }

    // Saves with the type id so the entity can be made again; false for types that are not saved.
    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !removalReason.m_146966_() || vehicle != null) {
            return false;
        }
        return m_20086_(tag);
    }

    public boolean m_20086_(CompoundTag tag) {
        // Minecraft's saveAsPassenger also returns false for an entity removed for a reason that
        // does not save it; here only the type decides.
        String id = m_20078_();
        if (id == null) {
            return false;
        }
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    public String m_20078_() {
        net.minecraft.resources.ResourceLocation key = EntityType.m_20613_(type);
        return type.m_20584_() && key != null ? key.toString() : null;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("Pos")) {
            CompoundTag pos = tag.m_128469_("Pos");
            m_7678_(pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        }
        if (tag.m_128441_("Motion")) {
            CompoundTag motion = tag.m_128469_("Motion");
            // Minecraft zeroes any motion part larger than 10 when loading; this stub keeps it as
            // saved.
            m_20334_(motion.m_128459_("X"), motion.m_128459_("Y"), motion.m_128459_("Z"));
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) {
            airSupply = tag.m_128451_("Air");
        }
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            f_19820_ = tag.m_128342_("UUID");
        }
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        m_7378_(tag);
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ---- sounds ----

    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource m_5720_() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + m_20185_() + ", " + m_20186_() + ", " + m_20189_() + "]";
    }
}
