/*
 * Moves a ferry along a fixed polyline of waypoints at a constant speed, with no rider steering,
 * and carries players and companions between two docks. Static tables turn the waypoints into
 * world points and running distances, and point, nearest and heading convert between a distance
 * along the route and a position or yaw. Each server tick in the rescue dimension first catches
 * falling passengers, then steer advances the single travelled value and places the entity there,
 * while the liberation state decides when it waits, departs or returns to the drop. Seating,
 * boarding and unloading all work from the passenger list, and the five hull parts are
 * repositioned after every move.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.ai.liberation;
import com.evtenia.jerry.jerry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/** The vessel that links the two shores, sailing whenever a player is aboard. */
public final class ferry extends Boat {
    /** The crossing, as block offsets, joined by straight legs. */
    private static final double[][] ROUTE = {
        {37, -549}, {33, -556}, {27, -561}, {30, -567}, {32, -575}, {32, -582}, {33, -588},
        {32, -594}, {31.5, -600}, {32, -609}, {31.5, -618}, {30.5, -628}, {30.5, -636},
        {31, -645}, {31, -654}, {30, -662}, {30, -667}
    };
    /**
     * World positions of the waypoints, filled by the static block below.
     */
    private static final Vec3[] PATH = new Vec3[ROUTE.length];
    /**
     * Running distance from the first waypoint to each waypoint, so DISTANCE[0] is 0 and the last
     * entry is the route length.
     */
    private static final double[] DISTANCE = new double[ROUTE.length];
    static {
        for (int i = 0; i < ROUTE.length; i++) {
            // Each offset is shifted by a fixed origin plus 0.5 to reach block centres, all at one
            // water height; the first waypoint becomes (2085.5, 48.88, 251.5).
            PATH[i] = new Vec3(ROUTE[i][0] + 2048.0 + 0.5, 48.88, ROUTE[i][1] + 800.0 + 0.5);
            // Adds each leg's straight length; the first leg, from (37,-549) to (33,-556), adds
            // sqrt(16+49), about 8.06.
            DISTANCE[i] = i == 0 ? 0 : DISTANCE[i - 1] + PATH[i].m_82554_(PATH[i - 1]);
        }
    }
    /**
     * Blocks moved along the route per tick, both on a crossing and when returning to the drop.
     */
    public static final double SPEED = 0.17;
    /**
     * Ticks spent turning at a stop before a crossing starts.
     */
    private static final int BOARDING = 50;
    /**
     * Player seat offsets as x across, y up and z along the deck; after 14 players the table
     * repeats in shifted rows.
     */
    private static final double[][] SEATS = {
        {-1.0, 1.82, -1.5}, {1.0, 1.83, -1.5}, {-1.0, 1.61, 2.0},
        {1.0, 1.41, 2.0}, {-1.0, 1.67, 3.0}, {1.0, 1.62, 3.0},
        {-1.0, 2.07, -2.5}, {1.0, 2.07, -2.5}, {-1.0, 1.73, -0.5},
        {1.1, 1.71, -0.5}, {-1.0, 1.75, 4.0}, {0.9, 1.47, 4.0},
        {-1.1, 1.78, 0.0}, {1.1, 1.5, 1.5}
    };
    /** Seat offsets for dogs aboard. */
    private static final double[][] KENNEL = {
        {0.0, 0.17, -1.5}, {0.0, 0.18, -2.5}, {-0.35, 0.17, -1.0}, {0.35, 0.17, -1.0},
        {0.0, 0.17, 2.0}, {-0.4, 0.17, -0.5}, {0.4, 0.18, -0.5}, {0.35, 0.28, -2.0},
        {-0.3, 0.17, 2.0}, {0.3, 0.18, 2.0}
    };
    /** How far above the deck a falling passenger can still be caught. */
    private static final double CATCH_TOP = 3.65;

    /** Distance along the crossing; NaN until first placed on the route. */
    private double travelled = Double.NaN;
    /**
     * 1 moves toward the route's end, -1 toward its start, and 0 means stopped; loading clamps it
     * to this range.
     */
    private int direction;
    /**
     * Counts ticks up to BOARDING; it is not saved, so a reload restarts the wait.
     */
    private int boarding;
    /**
     * Direction kept for the next departure after the last player left mid-crossing; 0 lets the
     * halfway rule choose.
     */
    private int resumeDirection;
    /**
     * Five hull parts spaced 3.6 blocks apart along the deck, each repositioned through follow
     * after every move.
     */
    private final hull[] hull = {
        new hull(this, -7.2), new hull(this, -3.6), new hull(this, 0),
        new hull(this, 3.6), new hull(this, 7.2)
    };

    public ferry(EntityType<? extends Boat> type, Level level) {
        super(type, level);
        // Reserves one id for the ferry and one for each hull part, so the id override below can
        // number the parts consecutively.
        m_20234_(f_19843_.getAndAdd(hull.length + 1) + 1);
        positionHull();
        m_20331_(true);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public hull[] getParts() {
        return hull;
    }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The superclass constructor runs before field initialisers, so this override can be
        // reached while hull is still null.
        if (hull != null) {
            for (int i = 0; i < hull.length; i++) {
                // Part i gets id+i+1, matching the block of ids reserved in the constructor.
                hull[i].m_20234_(id + i + 1);
            }
        }
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        super.m_6034_(x, y, z);
        // Same null guard as the id override, for calls made during superclass construction.
        if (hull != null) {
            positionHull();
        }
    }

    private void positionHull() {
        for (hull part : hull) {
            part.follow();
        }
    }

    public static double length() {
        return DISTANCE[DISTANCE.length - 1];
    }

    /**
     * Clamps the distance to [0, length], finds the first waypoint whose running distance reaches
     * it and interpolates along that leg; 4.03 lies halfway along the first leg of about 8.06, so
     * it gives the midpoint of the first two waypoints. The max keeps a zero-length leg from
     * dividing by zero.
     */
    public static Vec3 point(double distance) {
        double d = Mth.m_14008_(distance, 0, length());
        for (int i = 1; i < PATH.length; i++) {
            if (d <= DISTANCE[i]) {
                double t = (d - DISTANCE[i - 1]) / Math.max(0.000001, DISTANCE[i] - DISTANCE[i - 1]);
                return PATH[i - 1].m_165921_(PATH[i], t);
            }
        }
        // Reached only for a NaN distance, since any clamped value meets the last running
        // distance.
        return PATH[PATH.length - 1];
    }

    /**
     * Samples the route every 0.5 blocks and keeps the sample closest in the horizontal plane,
     * because each test uses the sample's own height; the result is always a multiple of 0.5.
     */
    public static double nearest(Vec3 position) {
        double best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (double d = 0; d <= length(); d += 0.5) {
            double candidate = point(d).m_82531_(position.f_82479_, point(d).f_82480_, position.f_82481_);
            if (candidate < bestDistance) {
                bestDistance = candidate;
                best = d;
            }
        }
        return best;
    }

    /**
     * Takes the chord between points 2.5 blocks behind and ahead, reversed when heading back, and
     * turns it into a yaw with atan2(-x, z), so travel toward +z gives 0 degrees and toward -x
     * gives 90. Near either end the clamping in point shortens the chord.
     */
    private static float heading(double distance, boolean forward) {
        Vec3 before = point(distance - 2.5);
        Vec3 after = point(distance + 2.5);
        Vec3 delta = forward ? after.m_82546_(before) : before.m_82546_(after);
        return (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
    }

    /**
     * Only living players count; companions alone never make the ferry sail.
     */
    public boolean playerAboard() {
        return m_20197_().stream().anyMatch(passenger -> passenger instanceof Player player && player.m_6084_());
    }

    public boolean sailing() {
        return direction != 0;
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // Recovery may remove this ferry, so the tick stops before a removed entity moves.
            liberation.recover(this);
            if (m_213877_()) {
                return;
            }
        }
        super.m_8119_();
        // Clients only move the hull parts after the synced position; steering and boarding run on
        // the server alone.
        if (m_9236_().f_46443_) {
            positionHull();
            return;
        }
        if (m_9236_().m_46472_().equals(domain.DIMENSION)) {
            catchPassengers();
            steer();
        }
        positionHull();
        // Ambient hull sound once every 440 ticks, and only with a player within 24 blocks.
        if (m_9236_().m_46472_().equals(domain.DIMENSION) && f_19797_ % 440 == 1
            && m_9236_().m_45930_(this, 24) != null) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(jerry.id("hull"));
            if (sound != null) {
                m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, SoundSource.AMBIENT, 1.1f, 1.0f);
            }
        }
        // Every 10 ticks, eligible companions board when a player rides and the ferry is stopped,
        // and riding companions go ashore when no player rides and it is stopped; while a player
        // rides and it sails, nothing changes.
        if (f_19797_ % 10 == 0) {
            liberation rescue = liberation.get(((ServerLevel) m_9236_()).m_7654_());
            if (playerAboard() && !sailing()) {
                for (companion dog : m_9236_().m_45976_(companion.class, m_20191_().m_82400_(7))) {
                    boolean boardable = rescue.canBoardCompanion(dog);
                    // A squared distance under 49 keeps the companion within 7 blocks, and the
                    // passenger count must leave a free seat.
                    if (boardable && !dog.m_20159_() && !dog.m_21827_()
                        && dog.activity() != activity.STAY && !dog.working()
                        && dog.actionTicks == 0
                        && Math.abs(dog.m_20186_() - m_20186_()) < 3
                        && m_20280_(dog) < 49 && m_20197_().size() < m_213801_()) {
                        dog.m_7998_(this, true);
                    }
                }
            } else if (!playerAboard()) {
                // Iterates over a copy because dismounting changes the passenger list during the
                // loop.
                for (Entity passenger : List.copyOf(m_20197_())) {
                    if (passenger instanceof companion dog && !sailing()) {
                        Vec3 landing = bank(dog);
                        if (landing != null) {
                            dog.m_8127_();
                            dog.m_146884_(landing);
                        }
                    }
                }
            }
        }
    }

    /** While waiting at the drop, a falling participant or companion over the deck is taken aboard. */
    private void catchPassengers() {
        // Acts only while stopped and while the rescue state has this ferry returning to the drop.
        liberation rescue = liberation.get(((ServerLevel) m_9236_()).m_7654_());
        if (!rescue.returningToDrop(this) || direction != 0) {
            return;
        }
        double top = m_20186_() + CATCH_TOP;
        for (LivingEntity living : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(3, 5, 5))) {
            // Skips anyone riding, dead, not moving downward, or outside the band 0.4 to 3.65
            // blocks above the ferry.
            if (living.m_20159_() || !living.m_6084_() || living.m_20184_().f_82480_ >= 0
                || living.m_20186_() > top || living.m_20186_() < m_20186_() + 0.4) {
                continue;
            }
            boolean player = living instanceof Player person && rescue.participant(person.m_20148_());
            boolean carrier = living instanceof companion dog && rescue.canBoardCompanion(dog);
            // The catch window is narrower than the search box: within 2.8 blocks of the centre in
            // x and 4 in z.
            if ((player || carrier) && Math.abs(living.m_20185_() - m_20185_()) < 2.8
                && Math.abs(living.m_20189_() - m_20189_()) < 4) {
                // Clearing fall distance before mounting keeps the fall from being applied later.
                living.f_19789_ = 0;
                living.m_7998_(this, true);
            }
        }
    }

    /** Once a player rides, the ferry takes them across; with none aboard, it stops or returns to the drop. */
    private void steer() {
        // On the first tick the ferry starts from the route distance nearest its current position.
        if (Double.isNaN(travelled)) {
            travelled = nearest(m_20182_());
        }
        double end = length();
        boolean aboard = playerAboard();
        liberation rescue = liberation.get(((ServerLevel) m_9236_()).m_7654_());
        double drop = nearest(Vec3.m_82539_(domain.DROP.m_122020_(3)));
        // Runs only with no player aboard: it always pulls the ferry back when past the drop, but
        // moves it forward only while returnees are collected, and within 0.05 it does nothing.
        // Each tick moves SPEED toward the drop without overshooting; travelled 10.1 with drop
        // 10.0 becomes 10.0 and direction becomes 0.
        if (!aboard && rescue.returningToDrop(this)
            && (travelled > drop + 0.05 || rescue.collectingReturnees(this) && travelled < drop - 0.05)) {
            boolean forward = travelled < drop;
            travelled = forward ? Math.min(drop, travelled + SPEED) : Math.max(drop, travelled - SPEED);
            direction = Math.abs(travelled - drop) > 0.05 ? (forward ? 1 : -1) : 0;
            resumeDirection = 0;
            boarding = 0;
            m_146922_(Mth.m_14148_(m_146908_(), heading(travelled, forward), 3));
            // Places the ferry on the route and returns before the shared placement at the end of
            // steer.
            m_146884_(point(travelled));
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (!aboard) {
            // Remembers the heading so a returning player resumes the same crossing.
            if (direction != 0) {
                resumeDirection = direction;
            }
            direction = 0;
            boarding = 0;
        } else if (direction == 0) {
            // Holds position, keeping the boarding count at zero, while the rescue state waits for
            // a companion or the party.
            if (rescue.waitingForCompanion(this) || rescue.waitingForParty(this)) {
                boarding = 0;
                m_146884_(point(travelled));
                m_20256_(Vec3.f_82478_);
                return;
            }
            // A remembered direction wins; otherwise a ferry past the midpoint heads back and one
            // before it heads forward, so travelled 80 on a 120-block route gives -1.
            int departure = resumeDirection != 0 ? resumeDirection : travelled > end / 2.0 ? -1 : 1;
            boarding++;
            // Turns toward the departure heading by at most 2.2 degrees a tick during the 50
            // boarding ticks.
            m_146922_(Mth.m_14148_(m_146908_(), heading(travelled, departure > 0), 2.2f));
            if (boarding >= BOARDING) {
                direction = departure;
                resumeDirection = 0;
                boarding = 0;
            }
        } else {
            // Advances and clamps; reaching either end stops the ferry and unloads it.
            travelled = Mth.m_14008_(travelled + SPEED * direction, 0, end);
            m_146922_(Mth.m_14148_(m_146908_(), heading(travelled, direction > 0), 3));
            if (travelled <= 0 || travelled >= end) {
                // Ending at the start, moving backward, counts as a return and is reported after
                // unloading.
                boolean returning = direction < 0;
                direction = 0;
                resumeDirection = 0;
                boarding = 0;
                /*
                 * A passenger is let off only where a landing spot is found;
                 * the rest stay aboard.
                 */
                for (Entity passenger : List.copyOf(m_20197_())) {
                    Vec3 landing = passenger instanceof LivingEntity living ? bank(living) : null;
                    if (landing != null) {
                        passenger.m_8127_();
                        passenger.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
                    }
                }
                if (returning) {
                    liberation.get(((ServerLevel) m_9236_()).m_7654_()).returnedByFerry(this);
                }
            }
        }
        // Shared placement for boarding, sailing and stopping; the position override above also
        // moves the hull parts.
        Vec3 at = point(travelled);
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Accepts only players and companions, up to 34 riders in all and at most 32 players.
     */
    @Override
    protected boolean m_7310_(Entity passenger) {
        return m_20197_().size() < m_213801_()
            && (!(passenger instanceof Player) || m_20197_().stream().filter(Player.class::isInstance).count() < 32)
            && (passenger instanceof Player || passenger instanceof companion);
    }

    /**
     * The snapshot is taken before the superclass may mount the player, so it holds only earlier
     * riders. When the player ends up riding but not first, everyone is removed, the player mounts
     * first and earlier riders remount in their old order.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        List<Entity> aboard = List.copyOf(m_20197_());
        InteractionResult result = super.m_6096_(player, hand);
        /*
         * A player aboard who is not the first passenger is seated first,
         * and everyone who was aboard boards again after.
         */
        if (!m_9236_().f_46443_ && m_20363_(player) && m_146895_() != player) {
            m_20153_();
            player.m_7998_(this, true);
            for (Entity passenger : aboard) {
                passenger.m_7998_(this, true);
            }
        }
        return result;
    }

    /**
     * Dismounts at the nearest shore spot, falling back to the boat's default spot when none fits.
     */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        Vec3 landing = bank(passenger);
        return landing != null ? landing : super.m_7688_(passenger);
    }

    /** The nearest dry spot with a solid floor where the passenger fits; water is never treated as shore. */
    private Vec3 bank(LivingEntity passenger) {
        Vec3 nearest = null;
        double distance = Double.MAX_VALUE;
        Vec3 toward = m_20182_();
        if (m_9236_().m_46472_().equals(domain.DIMENSION) && !Double.isNaN(travelled)) {
            // Aims at the near dock within 12 blocks of the route's start, the far dock within 12
            // of its end, and otherwise at the ferry itself.
            if (travelled < 12) {
                toward = Vec3.m_82539_(domain.DOCK);
            } else if (travelled > length() - 12) {
                toward = Vec3.m_82539_(domain.FAR_DOCK);
            }
        }
        // Scans a 19 by 6 by 19 block box around the ferry.
        for (BlockPos pos : BlockPos.m_121940_(m_20183_().m_7918_(-9, -2, -9), m_20183_().m_7918_(9, 3, 9))) {
            // Keeps loaded blocks with no fluid at the feet or below and a floor whose top face is
            // sturdy.
            if (!m_9236_().m_46805_(pos) || !m_9236_().m_6425_(pos).m_76178_()
                || !m_9236_().m_6425_(pos.m_7495_()).m_76178_()
                || !m_9236_().m_8055_(pos.m_7495_()).m_60783_(m_9236_(), pos.m_7495_(), Direction.UP)) {
                continue;
            }
            Vec3 feet = Vec3.m_82539_(pos);
            double candidate = toward.m_82557_(feet);
            // The spot nearest the target wins if the passenger's box moved there collides with
            // nothing; the result is the floor block's bottom centre, or null when no spot fits.
            if (candidate < distance
                && m_9236_().m_45756_(passenger, passenger.m_20191_().m_82383_(feet.m_82546_(passenger.m_20182_())))) {
                nearest = feet;
                distance = candidate;
            }
        }
        return nearest;
    }

    /**
     * Matches the 34-rider cap in the passenger rule above.
     */
    @Override
    protected int m_213801_() {
        return 34;
    }

    /**
     * No controlling passenger, so riders never drive the ferry; movement comes only from steer.
     */
    @Override
    public LivingEntity m_6688_() {
        return null;
    }

    @Override
    public double m_6048_() {
        return 1.7;
    }

    /**
     * Seats a rider from its table by its index among riders of the same kind; the 16th player,
     * index 15, uses SEATS[1] in rank 1, shifted 0.45 along the deck, rank 2 shifts -0.45 and rank
     * 3 shifts 0.9.
     */
    @Override
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!m_20363_(passenger)) {
            return;
        }
        boolean person = passenger instanceof Player;
        /*
         * Players and dogs fill separate seat tables in boarding order; once a
         * table is full, further rows shift forward and back along the deck.
         */
        List<Entity> group = m_20197_().stream().filter(e -> e instanceof Player == person)
            .toList();
        double[][] table = person ? SEATS : KENNEL;
        // A rider not yet in the list falls back to seat 0.
        int index = Math.max(0, group.indexOf(passenger));
        double[] place = table[index % table.length];
        int rank = index / table.length;
        double along = rank == 0 ? 0.0 : (rank % 2 == 1 ? 0.45 : -0.45) * ((rank + 1) / 2);
        // Rotates the deck offset by the ferry's yaw so seats turn with the hull.
        Vec3 seat = new Vec3(place[0], 0, place[2] + along).m_82524_((float) Math.toRadians(-m_146908_()));
        // Players sit 0.1 lower than their table heights.
        double y = m_20186_() + place[1] + (person ? -0.1 : 0.0) + passenger.m_6049_();
        move.m_20372_(passenger, m_20185_() + seat.f_82479_, y, m_20189_() + seat.f_82481_);
    }

    /**
     * Ignores all damage.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * Clears fall distance instead of applying fall damage.
     */
    @Override
    protected void m_7840_(double distance, boolean grounded, BlockState state, BlockPos pos) {
        f_19789_ = 0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Travelled is written only once placed, so an unplaced ferry reloads unplaced.
        super.m_7380_(tag);
        if (!Double.isNaN(travelled)) {
            tag.m_128347_("Travelled", travelled);
        }
        tag.m_128405_("Direction", direction);
        tag.m_128405_("ResumeDirection", resumeDirection);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Clamped to the route on load; a missing value restores NaN, so steer recomputes it from
        // the position.
        travelled = tag.m_128441_("Travelled")
            ? Mth.m_14008_(tag.m_128459_("Travelled"), 0, length()) : Double.NaN;
        direction = Mth.m_14045_(tag.m_128451_("Direction"), -1, 1);
        resumeDirection = Mth.m_14045_(tag.m_128451_("ResumeDirection"), -1, 1);
    }

    /**
     * Uses Forge's spawn packet for this added entity type.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
