/*
 * Keeps the betrayal scene's progress in one saved compound tag and moves it along through strikes
 * and a server tick handler. open() records the real and fake companions and a deadline. A strike
 * with the item on the real one inside that window calls betray(), which kills it and freezes the
 * fake as the monster with a reveal time in "Since". tick() then measures level time against
 * "Since" to run the reveal, a scripted lunge, a follow phase, the chase with bites, and, after a
 * slash, the countdown to behead(). Each change to the tag is followed by m_77762_(), and rearm()
 * wipes every key.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.curtain;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Saved state of the betrayal scene: the window in which striking the real
 * companion reveals the fake one as a monster, the monster's reveal and hunt,
 * and its beheading.
 */
@Mod.EventBusSubscriber(modid = "jerry")
public final class betrayal extends SavedData {
    /**
     * Name under which get() loads or creates this state.
     */
    static final String STORAGE = "jerry_betrayal";
    /**
     * open() adds this to the level time to set "Until"; strike() and pending() both accept a time
     * equal to that deadline.
     */
    private static final long WINDOW = 4800L; // 4 minutes of betrayal
    /** Hunt age after which the target is punished. */
    private static final long PICKLES_AFTER = 3600L;
    /** Ticks the monster stands still before the reveal. */
    static final int REVEAL = 52;
    /**
     * Ticks after the reveal that the speaking activity lasts; tick() also holds the follow phase
     * back until since reaches this.
     */
    static final int SCREAM = 32;
    /** Age at which the hunt proper begins. */
    static final int HUNT_AT = 300;
    /** Scene pose of the beheaded monster. */
    public static final int HEADLESS = 32;
    /** Ticks from the slash to the beheading. */
    static final int STUN = 14;
    /** Duration of the reveal lunge in ticks. */
    static final int LUNGE = 6;
    /** Distance from the target at which a lunge lands. */
    static final double LUNGE_REACH = 2.4;
    /** Navigation speed during the hunt. */
    private static final double CHASE = 0.86;
    /**
     * All scene state as named keys: load() copies a saved tag into it and m_7176_() copies it
     * back, so a new key is kept without extra code.
     */
    private final CompoundTag data = new CompoundTag();

    /**
     * Every caller gets the one instance held in the data storage of server.m_129783_(), built by
     * load from saved data or by the constructor when there is none.
     */
    public static betrayal get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(betrayal::load, betrayal::new, STORAGE);
    }

    static betrayal load(CompoundTag tag) {
        betrayal b = new betrayal();
        // Merges the loaded keys into the empty tag of the new instance.
        b.data.m_128391_(tag);
        return b;
    }

    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(data);
        return tag;
    }

    /** Clears all betrayal state. */
    static void rearm(MinecraftServer server) {
        betrayal b = get(server);
        // Walks a copy of the key set, so removing keys never changes the set being iterated.
        for (String key : List.copyOf(b.data.m_128431_())) b.data.m_128473_(key);
        b.m_77762_();
    }

    /**
     * True while a monster is recorded, or while a window is open and the level time has not
     * passed "Until"; && binds tighter than ||.
     */
    boolean pending(ServerLevel level) {
        return data.m_128403_("Monster")
                || data.m_128403_("Real") && level.m_46467_() <= data.m_128454_("Until");
    }

    /** Ends the open window unless the monster is already out. */
    void close() {
        // Once "Monster" is set, betray() still relies on these keys, so closing leaves them in
        // place.
        if (data.m_128403_("Monster")) return;
        data.m_128473_("Real");
        data.m_128473_("Fake");
        data.m_128473_("Until");
        m_77762_();
    }

    /** Story mode only: opens the window for the betrayal. */
    static void open(companion real, companion fake) {
        // Only a server level carries this saved state; elsewhere the call does nothing.
        if (!(real.m_9236_() instanceof ServerLevel level)) return;
        if (!playstyle.get(level.m_7654_()).story()) return;
        betrayal b = get(level.m_7654_());
        if (b.data.m_128403_("Monster")) return; // monster already out
        // A later call replaces any earlier pair and restarts the deadline.
        b.data.m_128362_("Real", real.m_20148_());
        b.data.m_128362_("Fake", fake.m_20148_());
        // Example: opened at level time 10000, the window lasts up to and including 14800.
        b.data.m_128356_("Until", level.m_46467_() + WINDOW);
        fake.expression(1);
        // tick() resolves its level from this key, so the scene's entities are looked up only in
        // this dimension.
        b.data.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        b.m_77762_();
    }

    /** Handles a strike with the item: true when it hit the monster or set
     *  off the betrayal. */
    public static boolean strike(ServerPlayer by, companion target) {
        if (!by.m_21205_().m_150930_(Items.f_42425_)) return false;
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        betrayal b = get(by.f_8924_);
        CompoundTag t = b.data;
        // A strike on the monster always returns true. It only slashes when the monster is not
        // beheaded, not already slashed, and at least 4 ticks past "Since". Before the reveal
        // "Since" is still ahead, so the difference is negative and nothing happens.
        if (t.m_128403_("Monster") && t.m_128342_("Monster").equals(target.m_20148_())) {
            if (!t.m_128471_("Beheaded") && !t.m_128441_("Slashed")
                    && level.m_46467_() - t.m_128454_("Since") >= 4L) b.slash(level, target);
            return true;
        }
        // From here the target must be the recorded real companion, not an impostor.
        if (target.isImpostor()
                || !t.m_128403_("Real") || !t.m_128342_("Real").equals(target.m_20148_())) return false;
        // Example: with "Until" at 14800, a strike at 14800 still betrays and one at 14801 returns
        // false.
        if (level.m_46467_() > t.m_128454_("Until") || t.m_128403_("Monster")) return false;
        // The fake must still be present in this level and alive to become the monster.
        if (!(level.m_8791_(t.m_128342_("Fake")) instanceof companion fake) || !fake.m_6084_()) return false;
        b.betray(level, by, target, fake);
        return true;
    }

    private void betray(ServerLevel level, ServerPlayer by, companion villain, companion monster) {
        // Position is taken before the villain is changed, so the sound plays where it stood.
        Vec3 at = villain.m_20182_();
        villain.m_8127_();
        villain.m_20153_();
        villain.m_21573_().m_26573_();
        // The damage source passed here is built from the striking player.
        level.m_269196_(villain, level.m_269111_().m_269075_(by));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12618_,
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        villain.m_21153_(0.0F);
        // The monster loses its "JerryHaunting" flag and the director is finished with false
        // before the monster is frozen in place.
        monster.getPersistentData().m_128473_("JerryHaunting");
        director.get(level.m_7654_()).finish(level.m_7654_(), false);
        monster.m_8127_();
        monster.m_20153_();
        monster.scenePose(0);
        monster.expression(1);
        monster.m_6710_(null);
        monster.m_21573_().m_26573_();
        // The look target set here is renewed every tick by tick() while "Since" is still ahead.
        monster.m_21563_().m_24960_(by, 40.0F, 40.0F); // stare at the player until the reveal
        data.m_128362_("Monster", monster.m_20148_());
        data.m_128362_("Target", by.m_20148_());
        // Example: betrayed at 20000, "Since" becomes 20052. tick() sees a negative since until
        // then and reveals at 20052 or on the first sampled tick after.
        data.m_128356_("Since", level.m_46467_() + REVEAL);
        data.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // Removing "Until" ends the window while "Real" and "Fake" stay. close() now leaves them
        // because "Monster" is set.
        data.m_128473_("Until");
        m_77762_();
    }

    /**
     * Called from tick() on the first pass with since at zero or above. Setting "Revealed" keeps
     * it from running twice.
     */
    private void reveal(ServerLevel level, companion m) {
        m.monster(true);
        m.activity(activity.SPEAK, SCREAM);
        data.m_128379_("Revealed", true);
        Vec3 body = m.m_20182_();
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(data.m_128342_("Target"));
        // Store the lunge path when a landing spot beside the target is found.
        Vec3 couch = target != null && target.m_9236_() == level ? lunge(level, m, target) : null;
        // Without a landing spot no From/To keys are stored, so tick() skips the lunge and goes
        // straight to the follow phase.
        if (couch != null) {
            data.m_128347_("FromX", body.f_82479_); data.m_128347_("FromY", body.f_82480_); data.m_128347_("FromZ", body.f_82481_);
            data.m_128347_("ToX", couch.f_82479_); data.m_128347_("ToY", couch.f_82480_); data.m_128347_("ToZ", couch.f_82481_);
        }
        m_77762_();
        level.m_6263_(null, body.f_82479_, body.f_82480_ + 1.0, body.f_82481_,
                jerry.SHRIEK.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
        // The gore bursts at chest height, 1.4 above the body's position.
        gore(level, body.m_82520_(0, 1.4, 0), 260);
        // Nearby players get the gape effect.
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20238_(body) < 256.0) curtain.gape(player, 38);
    }

    /** A free spot on the ground a lunge's distance from the target, or null. */
    private static Vec3 lunge(ServerLevel level, companion m, Player target) {
        // Horizontal offset from the target to the monster. Y is zeroed, so height differences do
        // not change the distance or the direction.
        Vec3 away = m.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() <= 8.41 || !m.m_142582_(target)) return null; // already in range: just scream
        // Normalised so it can be rotated and scaled to an exact reach.
        away = away.m_82541_();
        // Angles are tried in the order 0, 25, -25, 50, -50 degrees, each at the near reach and
        // then the far one. The first spot that fits is returned, so the straight 2.4 spot wins
        // when it is free.
        for (int deg : new int[] {0, 25, -25, 50, -50})
            for (double reach : new double[] {LUNGE_REACH, 3.0999999999999996}) {
                Vec3 spot = target.m_20182_().m_82549_(away.m_82524_((float) Math.toRadians(deg)).m_82490_(reach));
                // Shifts the monster's current box so it sits at the candidate spot.
                AABB box = m.m_20191_().m_82383_(spot.m_82546_(m.m_20182_()));
                // A spot fits when the first check passes at the spot but fails 0.2 lower, which
                // needs something solid just beneath, and m_46855_ is false for the box.
                if (level.m_45756_(m, box) && !level.m_45756_(m, box.m_82386_(0, -0.2, 0))
                        && !level.m_46855_(box)) return spot;
            }
        return null;
    }

    /**
     * Starts the stun. "Slashed" holds the slash time, and tick() beheads once STUN ticks have
     * passed.
     */
    private void slash(ServerLevel level, companion monster) {
        Vec3 neck = monster.m_20182_().m_82520_(0, 2.4, 0);
        level.m_6263_(null, neck.f_82479_, neck.f_82480_, neck.f_82481_, jerry.BEHEADING.get(),
                SoundSource.HOSTILE, 2.0F, 1.0F);
        spray(level, neck, 24);
        monster.activity(activity.IDLE, 0);
        monster.m_21573_().m_26573_();
        monster.m_6710_(null);
        monster.m_20256_(Vec3.f_82478_);
        // Clearing the lunge keys stops any lunge in progress, so it cannot move the stunned
        // monster.
        for (String key : new String[] {"FromX", "FromY", "FromZ", "ToX", "ToY", "ToZ"}) data.m_128473_(key);
        data.m_128356_("Slashed", level.m_46467_());
        m_77762_();
    }

    /** Shows a colour flash to players within the radius. */
    static void burst(ServerLevel level, Vec3 at, double range, int gameColor, int hold, int fade) {
        // Squared distances are compared, so range is a plain block distance.
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20238_(at) < range * range)
                curtain.show(player, gameColor, 0, hold, fade, false, curtain.WORLD, curtain.SHATTER);
    }

    /**
     * After "Beheaded" is set, tick() only holds the headless pose and strike() no longer slashes;
     * the epilogue is then closed with "stone".
     */
    private void behead(ServerLevel level, companion monster) {
        Vec3 neck = monster.m_20182_().m_82520_(0, 2.5, 0);
        gore(level, neck, 380);
        monster.m_21573_().m_26573_();
        monster.m_6710_(null);
        monster.m_20256_(Vec3.f_82478_);
        monster.scenePose(HEADLESS);
        data.m_128379_("Beheaded", true);
        m_77762_();
        epilogue.close(level.m_7654_(), "stone");
    }

    /** Heavy gore burst. */
    static void gore(ServerLevel level, Vec3 at, int count) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50451_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, count, 0.9, 0.8, 0.9, 0.35);
        // count / 5 is integer division, so a count below 5 adds none of these particles.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, count / 5, 0.6, 0.6, 0.6, 0.25);
    }

    /** Lighter blood effect. */
    static void blood(ServerLevel level, Vec3 at, int count) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, count, 0.8, 0.9, 0.8, 0.25);
        // count / 8 truncates the same way; a count below 8 gives none.
        level.m_8767_(ParticleTypes.f_123798_, at.f_82479_, at.f_82480_, at.f_82481_,
                count / 8, 0.5, 0.5, 0.5, 0.1);
    }

    /** Blood spray from the neck on a slash. */
    static void spray(ServerLevel level, Vec3 at, int count) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50330_.m_49966_()),
                at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, count, 0.3, 0.6, 0.3, 0.3);
    }

    /**
     * Returns the live tag rather than a copy, so changes through it alter this state directly.
     */
    CompoundTag data() {
        return data;
    }

    /** True if this companion is the revealed monster. */
    public static boolean hunting(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag t = get(level.m_7654_()).data;
        // Matches the recorded monster at every stage, before the reveal and after the beheading
        // too.
        return t.m_128403_("Monster") && t.m_128342_("Monster").equals(dog.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts only in the END phase and only when server.m_129921_() is even, so each check below
        // sees every other tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 2 != 0) return;
        MinecraftServer server = event.getServer();
        betrayal b = get(server);
        CompoundTag t = b.data;
        // Nothing to do during a rebirth or without betrayal state.
        if (rebirth.active(server) || !t.m_128403_("Monster") && !t.m_128403_("Fake")) return;
        // Builds the scene's level key from the stored "Dimension"; null when that level is not
        // available.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(t.m_128461_("Dimension"))));
        if (!t.m_128403_("Monster")) {
            // Window open: keep the fake's expression set.
            if (level != null && t.m_128403_("Fake") && level.m_46467_() <= t.m_128454_("Until")
                    && level.m_8791_(t.m_128342_("Fake")) instanceof companion fake
                    && (!fake.monster() && fake.expression() != 1)) fake.expression(1);
            return;
        }
        // While the level or the monster is not loaded, the state waits unchanged.
        if (level == null || !(level.m_8791_(t.m_128342_("Monster")) instanceof companion m)) return;
        if (t.m_128471_("Beheaded")) {
            // Beheaded: hold the headless pose and stay put.
            if (m.scenePose() != HEADLESS) m.scenePose(HEADLESS);
            m.m_21573_().m_26573_();
            return;
        }
        // since counts ticks from the reveal; negative means the reveal is still ahead. Example:
        // "Since" 20052 at time 20040 gives -12.
        long since = level.m_46467_() - t.m_128454_("Since");
        if (since < 0) { // before the reveal: stand and stare
            m.m_21573_().m_26573_();
            if (m.expression() != 1) m.expression(1);
            ServerPlayer pending = server.m_6846_().m_11259_(t.m_128342_("Target"));
            if (pending != null && pending.m_9236_() == level) m.m_21563_().m_24960_(pending, 40.0F, 40.0F);
            return;
        }
        // After the reveal, the monster flag is set again if the entity no longer has it.
        if (!t.m_128471_("Revealed")) b.reveal(level, m);
        else if (!m.monster()) m.monster(true);
        // Slashed: stand still until the beheading.
        if (t.m_128441_("Slashed")) {
            m.m_21573_().m_26573_();
            m.m_20256_(Vec3.f_82478_);
            // Example: slashed at 30000, the beheading comes on the first sampled tick at 30014 or
            // later.
            if (level.m_46467_() - t.m_128454_("Slashed") >= STUN) b.behead(level, m);
            return;
        }
        // Ends the scream once SCREAM ticks have passed, unless another activity has already
        // replaced SPEAK.
        if (since >= SCREAM && m.activity() == activity.SPEAK) m.activity(activity.IDLE, 0);
        // Every 100 ticks of level time, a ticket of radius 2 is placed on the monster's chunk.
        if (level.m_46467_() % 100 < 2)
            level.m_7726_().m_8387_(TicketType.f_9447_,
                    new ChunkPos(m.m_20183_()), 2, m.m_20183_());

        // If the stored target is missing, not alive, m_5833_ or in another level, the nearest
        // alive player within 96 blocks that is neither m_5833_ nor m_7500_ takes its place. With
        // none found, the monster stops.
        ServerPlayer target = server.m_6846_().m_11259_(t.m_128342_("Target"));
        if (target == null || !target.m_6084_() || target.m_5833_() || target.m_9236_() != level) {
            target = (ServerPlayer) level.m_5788_(m.m_20185_(), m.m_20186_(), m.m_20189_(), 96.0,
                    e -> e instanceof ServerPlayer p && p.m_6084_() && !p.m_5833_() && !p.m_7500_());
            if (target == null) { m.m_21573_().m_26573_(); return; }
            t.m_128362_("Target", target.m_20148_());
            b.m_77762_();
        }
        m.m_21563_().m_24960_(target, 40.0F, 40.0F);

        // The lunge: scripted and eased, no pathfinding.
        if (t.m_128441_("ToX")) {
            // p runs from 0 to 1 over LUNGE ticks. Example: since 3 gives p 0.5, eased to
            // 0.5*0.5*(3-1)=0.5, with the full 0.35 hop at that midpoint.
            float p = Math.min(1.0F, since / (float) LUNGE);
            Vec3 a = new Vec3(t.m_128459_("FromX"), t.m_128459_("FromY"), t.m_128459_("FromZ"));
            Vec3 z = new Vec3(t.m_128459_("ToX"), t.m_128459_("ToY"), t.m_128459_("ToZ"));
            // eased position with a small hop
            Vec3 at = a.m_165921_(z, p * p * (3.0F - 2.0F * p)).m_82520_(0, Math.sin(p * Math.PI) * 0.35, 0);
            // Face the target while moving.
            float yaw = (float) Math.toDegrees(Math.atan2(-(target.m_20185_() - at.f_82479_), target.m_20189_() - at.f_82481_));
            m.m_21573_().m_26573_();
            m.m_20256_(Vec3.f_82478_);
            // Position and facing are set outright each tick, with motion cleared so it does not
            // fight the scripted path.
            m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            // Head and body yaw match the entity yaw, so the whole body faces the target.
            m.f_20885_ = yaw;
            m.f_20883_ = yaw;
            // At since 6 or later p is 1, and removing the keys lets later ticks fall through to
            // the follow phase.
            if (p >= 1.0F) {
                for (String key : new String[] {"FromX", "FromY", "FromZ", "ToX", "ToY", "ToZ"}) t.m_128473_(key);
                b.m_77762_();
            }
            return;
        }
        // Before SCREAM the monster stands still. After it and until HUNT_AT, it walks at 0.6 only
        // while beyond the threshold distance.
        if (since < HUNT_AT) {
            // Before the hunt: follow at a distance without attacking.
            if (since >= SCREAM && m.m_20280_(target) > 10.240000000000002) m.m_21573_().m_5624_(target, 0.6);
            else m.m_21573_().m_26573_();
            return;
        }
        // "Pickles" is saved, so referee.punish runs once per scene, at since 3600 or the first
        // sampled tick after.
        if (since >= PICKLES_AFTER && !t.m_128471_("Pickles")) {
            t.m_128379_("Pickles", true);
            b.m_77762_();
            referee.punish(target);
        }
        // A target beyond a squared distance of 2304 makes the monster jump closer before pathing.
        if (m.m_20280_(target) > 2304) closeIn(level, m, target);
        // The path is renewed every 8 ticks, or sooner once m_26571_ is true.
        if (since % 8 < 2 || m.m_21573_().m_26571_()) m.m_21573_().m_5624_(target, CHASE);
        // Bites need range, line of sight and the cooldown. Each bite stores a time 25 ticks
        // ahead, so there is at most one bite per 25 ticks.
        if (m.m_20280_(target) < 5 && m.m_142582_(target) && level.m_46467_() >= t.m_128454_("NextBite")) {
            m.activity(activity.ATTACK, 14); // bite
            m.m_7327_(target);
            t.m_128356_("NextBite", level.m_46467_() + 25L);
            b.m_77762_();
        }
    }

    /** Teleports the monster onto solid ground behind the target. */
    private static void closeIn(ServerLevel level, companion m, Player target) {
        // The reverse of the target's look vector, flattened to the horizontal plane.
        Vec3 behind = target.m_20154_().m_82542_(-1, 0, -1);
        // Looking straight up or down leaves almost nothing horizontal, so +Z is used in that
        // case.
        behind = behind.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : behind.m_82541_();
        // Distances 22, 18, 26 and 14 are tried in that order. If none fits, the monster stays
        // where it is and keeps chasing.
        for (double dist : new double[] {22.0, 18.0, 26.0, 14.0}) {
            Vec3 spot = target.m_20182_().m_82549_(behind.m_82490_(dist));
            // Top surface at that column, ignoring leaves.
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.m_274446_(spot));
            if (Math.abs(top.m_123342_() - target.m_20186_()) > 6) continue; // too far above or below the target
            // The block under the surface spot needs a sturdy top face to stand on.
            if (!level.m_8055_(top.m_7495_()).m_60783_(level, top.m_7495_(), Direction.UP)) continue;
            // Centres the monster on the chosen block.
            m.m_6021_(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5);
            m.m_21573_().m_26573_();
            return;
        }
    }
}
