/*
 * Keeps a per-dog litter record, stored in the dog's persistent data under KEY, of the owner's
 * puppies, how long each has stayed near the house, and which have become remains. observe claims
 * the record for one owner and dimension and counts bond ticks. incident (daytime, first loss
 * only) and sweep (night) pick unwatched puppies and turn them into remains through
 * discovery.leaveRemains, writing Body, Order, Site and the loss counters. reconcileBodies marks
 * those remains Discovered or Unavailable, and allFound, discoveriesReady, settled, overdue and
 * waiting read those flags to gate the next stage. Every check first calls belongs, so a record
 * for another owner or dimension reads as empty.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.cub;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.tom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Per-dog record of the owner's litter, kept in the dog's persistent data
 * and tied to one owner and dimension.
 */
public final class litter {

    /** Ticks of closeness before a puppy counts as adopted. */
    static final int BOND_TICKS = 200;

    /** Preferred private death sites first get this long, then fall back. */
    static final long SITE_WAIT_TICKS = 300L;
    /**
     * Ticks after the newest discovery during which sweep holds off, unless GrowthSeen is set.
     */
    static final long CHALLENGE_WAIT = 1200L;

    /** Reach around the house within which cubs count as home. */
    static final int HOME_REACH = 48;
    /**
     * Start of the late window used by late(), as a tick of the 24000-tick day.
     */
    static final int LATE = 17500;
    /**
     * Ticks after FirstLossAt (or after LossAt when LossNight is absent) after which overdue is
     * true whatever the day counter says; e.g. a loss at 5000 is overdue at 17000.
     */
    static final long OVERDUE_TICKS = 12000L;
    /**
     * Key of the compound in the dog's persistent data that holds the whole litter record.
     */
    static final String KEY = "PuppyDiscoveries";
    private litter() {}

    /** Latest real discovery of the litter, or zero before the first one. */
    private static long lastFound(ListTag pups) {
        // Starting at zero means an empty list, or entries without DiscoveredAt (read as 0),
        // returns 0, which sweep treats as no discovery yet.
        long newest = 0;
        for (Tag raw : pups) newest = Math.max(newest, ((CompoundTag) raw).m_128454_("DiscoveredAt"));
        return newest;
    }

    /**
     * A dog with no record gets a compound without Owner, which belongs rejects, so every check
     * falls back to its default.
     */
    private static CompoundTag state(companion dog) {
        return dog.getPersistentData().m_128469_(KEY);
    }

    /**
     * Both the Owner UUID and the Dimension string must match. A dog now in another dimension
     * therefore sees its own record as foreign until it returns.
     */
    private static boolean belongs(companion dog, CompoundTag s) {
        return s.m_128403_("Owner") && s.m_128342_("Owner").equals(dog.m_21805_())
                && s.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Returns the companion only when it is a player whose UUID equals the dog's owner UUID;
     * anything else yields null, which callers treat as the owner being absent.
     */
    private static Player owner(companion dog, LivingEntity companion) {
        if (!(companion instanceof Player p) || !p.m_20148_().equals(dog.m_21805_())) return null;
        return p;
    }

    /** Tracks the owner's puppies near the house and counts up their bond ticks. */
    static void observe(companion dog, LivingEntity companion) {
        // Nothing is tracked off the server, without a house, or before the first incident.
        if (!(dog.m_9236_() instanceof ServerLevel) || !dog.hasHouse() || dog.incidents == 0) return;
        Player o = owner(dog, companion);
        CompoundTag s = state(dog);
        // A record already claimed for another owner or dimension is left as it is rather than
        // overwritten.
        if (s.m_128441_("Owner") && !belongs(dog, s)) return;
        // Once the record is claimed, every living tame cub of the owner within 48 of the house
        // box gains one tick per call, capped at BOND_TICKS, so a cub seen on 200 calls becomes
        // adopted.
        if (s.m_128403_("Owner")) for (cub pup : dog.m_9236_().m_6443_(cub.class, dog.house.bounds().m_82400_(HOME_REACH),
                p -> p.m_6084_() && p.m_21824_() && dog.m_21805_().equals(p.m_21805_()))) {
            ListTag pups = s.m_128437_("Puppies", 10);
            CompoundTag entry = entry(pups, pup.m_20148_());
            if (entry == null) {
                entry = new CompoundTag(); entry.m_128362_("Wolf", pup.m_20148_());
                pups.add(entry);
                // New entries are written back so the list holding them is the one stored in the
                // record.
                s.m_128365_("Puppies", pups);
            }
            // Entries that already have remains stop counting.
            if (!entry.m_128403_("Body")) entry.m_128405_("BondTicks",
                    Math.min(BOND_TICKS, entry.m_128451_("BondTicks") + 1));
        }
        // The record is claimed only while the owner player is present, alive and passes the
        // m_5803_ check, and it starts with an empty Puppies list.
        if (!s.m_128403_("Owner")) {
            if (o == null || !o.m_6084_() || o.m_5803_()) return;
            s.m_128362_("Owner", o.m_20148_());
            s.m_128359_("Dimension", dog.m_9236_().m_46472_().m_135782_().toString());
            s.m_128365_("Puppies", new ListTag());
        }
        // Runs on every call so remains get flagged as soon as the owner comes close to them.
        reconcileBodies(dog, s, o);
        ListTag pups = s.m_128437_("Puppies", 10);
        // Other tame wolves of the owner (never a tom or a cub) close to the house gain ticks
        // only while the owner is present and the wolf passes the dog and owner distance tests
        // and the owner's sight test.
        if (o != null && o.m_6084_() && !o.m_5803_()) {
            for (Wolf pup : dog.m_9236_().m_6443_(Wolf.class, dog.house.bounds().m_82400_(4),
                    p -> p.m_6084_() && p.m_21824_() && !(p instanceof tom) && !(p instanceof cub)
                            && o.m_20148_().equals(p.m_21805_()))) {
                if (dog.m_20280_(pup) > 36 || o.m_20280_(pup) > 64 || !o.m_142582_(pup)) continue;
                CompoundTag entry = entry(pups, pup.m_20148_());
                if (entry == null) {
                    entry = new CompoundTag(); entry.m_128362_("Wolf", pup.m_20148_());
                    pups.add(entry);
                }
                if (entry != null && !entry.m_128403_("Body"))
                    entry.m_128405_("BondTicks", Math.min(BOND_TICKS, entry.m_128451_("BondTicks") + 1));
            }
        }
        // Writes the record back under KEY so the claim, new entries and ticks persist.
        dog.getPersistentData().m_128365_(KEY, s);
    }

    /**
     * Linear search on the stored Wolf UUID. Entries without Wolf are skipped, and null means the
     * wolf is not tracked.
     */
    private static CompoundTag entry(ListTag pups, UUID id) {
        for (Tag raw : pups) {
            CompoundTag pup = (CompoundTag) raw;
            if (pup.m_128403_("Wolf") && pup.m_128342_("Wolf").equals(id)) return pup;
        }
        return null;
    }

    /** True once any puppy in the litter has reached the full bond. */
    static boolean adopted(companion dog) {
        CompoundTag s = state(dog);
        if (!belongs(dog, s)) return false;
        // One entry at full bond is enough, and Body is not checked, so adopted stays true after
        // that puppy has become remains.
        for (Tag raw : s.m_128437_("Puppies", 10)) {
            if (((CompoundTag) raw).m_128451_("BondTicks") >= BOND_TICKS) return true;
        }
        return false;
    }

    static boolean daytimeDue(companion dog) {
        // Every condition must hold: server daytime, a house, at least one incident, HURT_PETS on,
        // no loss yet, an adopted puppy, and no pending discovery, puppy scene, WASH or HUG.
        return dog.m_9236_() instanceof ServerLevel level && level.m_46461_()
                && dog.hasHouse() && dog.incidents > 0 && config.HURT_PETS.get()
                && losses(dog) == 0 && adopted(dog) && !discovery.pending(dog) && !puppies.active(dog)
                && dog.activity() != activity.WASH && dog.activity() != activity.HUG;
    }

    /** True while an adopted puppy without remains is still available at home. */
    static boolean unfinished(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level) || !dog.hasHouse()) return false;
        CompoundTag s = state(dog);
        if (!belongs(dog, s)) return false;
        for (Tag raw : s.m_128437_("Puppies", 10)) {
            CompoundTag pup = (CompoundTag) raw;
            // Only adopted entries without remains count, and only when their UUID resolves to a
            // loaded wolf that passes available.
            if (!pup.m_128403_("Wolf") || pup.m_128403_("Body")
                    || pup.m_128451_("BondTicks") < BOND_TICKS) continue;
            Entity entity = level.m_8791_(pup.m_128342_("Wolf"));
            if (entity instanceof Wolf wolf && available(dog, wolf)) return true;
        }
        return false;
    }

    /**
     * Only bodies not yet Discovered are examined, so Discovered never resets, while Unavailable
     * is recomputed on every call.
     */
    private static void reconcileBodies(companion dog, CompoundTag s, Player owner) {
        ServerLevel level = (ServerLevel) dog.m_9236_();
        casualties ledger = casualties.get(level.m_7654_());
        for (Tag raw : s.m_128437_("Puppies", 10)) {
            CompoundTag pup = (CompoundTag) raw;
            if (!pup.m_128403_("Body") || pup.m_128471_("Discovered")) continue;
            UUID id = pup.m_128342_("Body");
            casualties.Location loc = ledger.location(id);
            // A body counts as gone when the casualties ledger lists it as destroyed or records it
            // under another owner or dimension than this record.
            boolean gone = ledger.wasDestroyed(id) || loc != null
                    && (!s.m_128342_("Owner").equals(loc.owner())
                            || !s.m_128461_("Dimension").equals(loc.dimension()));
            pup.m_128379_("Unavailable", gone);
            Entity found = level.m_8791_(id);
            // Discovery needs the remains to be loaded with mark zero and owned by the record's
            // owner. The owner must be present, alive and pass the m_5803_ check, and must either
            // be the body's m_20202_ result or pass the distance and sight checks.
            if (gone || !(found instanceof remains body) || body.mark() != 0
                    || !s.m_128342_("Owner").equals(body.owner()) || owner == null
                    || !owner.m_6084_() || owner.m_5803_()
                    || body.m_20202_() != owner && (owner.m_20280_(body) > 36 || !owner.m_142582_(body)))
                continue;
            pup.m_128379_("Discovered", true);
            // DiscoveredAt is what lastFound reads to hold sweep back for CHALLENGE_WAIT ticks.
            pup.m_128356_("DiscoveredAt", level.m_46467_());
        }
    }

    /** The next pack loss, or null if an incident is already unfinished. */
    static remains incident(companion dog) {
        // The same blockers as daytimeDue apply, so nothing starts during a discovery, a puppy
        // scene or a HUG.
        if (!(dog.m_9236_() instanceof ServerLevel level) || !dog.hasHouse()
                || !config.HURT_PETS.get() || discovery.pending(dog) || puppies.active(dog)
                || dog.activity() == activity.HUG) return null;
        CompoundTag s = state(dog);
        if (!belongs(dog, s)) return null;
        Player owner = owner(dog, dog.companion());
        // Reconciling first lets a body the owner has just reached count as found before the gate
        // below.
        reconcileBodies(dog, s, owner);
        ListTag pups = s.m_128437_("Puppies", 10);
        // Only one undiscovered, still reachable body may exist at a time; while one does, no new
        // incident starts.
        for (Tag raw : pups) {
            CompoundTag pup = (CompoundTag) raw;
            if (pup.m_128403_("Body") && !pup.m_128471_("Discovered") && !pup.m_128471_("Unavailable")) return null;
        }
        // Candidates are adopted entries without remains whose wolf is loaded, available at home
        // and unwatched by the owner or any player.
        List<Wolf> pack = new ArrayList<>();
        for (Tag raw : pups) {
            CompoundTag pup = (CompoundTag) raw;
            if (!pup.m_128403_("Wolf") || pup.m_128403_("Body")
                    || pup.m_128451_("BondTicks") < BOND_TICKS) continue;
            Entity entity = level.m_8791_(pup.m_128342_("Wolf"));
            if (entity instanceof Wolf wolf && eligible(dog, wolf, owner)) pack.add(wolf);
        }
        if (pack.isEmpty()) return null;
        // Order is the current loss count, and the gate below lets an incident run only before any
        // loss, by day, and outside a puppy scene or WASH, so incident always records Order 0.
        int order = s.m_128451_("Losses");
        if (order > 0 || !level.m_46461_() || puppies.active(dog)
                || dog.activity() == activity.WASH) return null;

        // Runts first, yellow-collared wolves last, then by UUID for a stable order.
        pack.sort(Comparator.comparingInt((Wolf w) -> w instanceof cub p && p.runt() ? 0
                        : w.m_30428_() == DyeColor.YELLOW ? 2 : 1)
                .thenComparing(w -> w.m_20148_().toString()));
        // The first wolf in sort order that stands at the planned site wins; e.g. a runt away from
        // the bed loses to an ordinary puppy lying beside it.
        Wolf victim = pack.stream().filter(w -> preferredSite(dog, w, order)).findFirst().orElse(null);
        boolean existingHome = victim == null;
        // With no wolf at the planned site, SiteWaitSince is stamped once and saved. Once
        // SITE_WAIT_TICKS have passed the first sorted wolf is taken wherever it stands; e.g.
        // stamped at 1000, calls before 1300 return null.
        if (existingHome) {
            if (!s.m_128441_("SiteWaitSince")) s.m_128356_("SiteWaitSince", level.m_46467_());
            dog.getPersistentData().m_128365_(KEY, s);
            if (level.m_46467_() - s.m_128454_("SiteWaitSince") < SITE_WAIT_TICKS) return null;
            victim = pack.get(0);
        }
        remains body = discovery.leaveRemains(dog, victim, false);
        // If no remains were made nothing is recorded, and a stamped SiteWaitSince stays, so the
        // next call falls back at once.
        if (body == null) return null;
        // Never null, since every wolf in pack came from an entry in this list.
        CompoundTag pup = entry(pups, victim.m_20148_());
        pup.m_128362_("Body", body.m_20148_());
        pup.m_128405_("Order", order);
        pup.m_128359_("Site", existingHome ? "existing_home" : order == 0 ? "bed" : order == 1 ? "upper_floor" : "cage_or_bed");
        pup.m_128356_("RestingPlace", body.m_20183_().m_121878_());
        // Losses becomes order + 1, which blocks further daytime incidents and turns on nightfall.
        // LossNight feeds overdue, and PuppyWashPending keeps settled false while set.
        s.m_128379_("Locked", true);
        s.m_128405_("Losses", order + 1);
        s.m_128356_("LossAt", level.m_46467_());
        // FirstLossAt is written only here, so overdue measures from the daytime loss even after
        // sweep moves LossAt.
        s.m_128356_("FirstLossAt", level.m_46467_());
        s.m_128356_("LossNight", night(level));
        dog.getPersistentData().m_128379_("PuppyWashPending", true);
        // Clearing the stamp means the next wait starts from scratch.
        s.m_128473_("SiteWaitSince");
        dog.getPersistentData().m_128365_(KEY, s);
        // Other cubs of the dog's owner near the house are frightened for 80 ticks and keep this
        // dog's UUID; PuppyFrightAt holds the game time when the fright ends.
        for (Wolf survivor : level.m_6443_(Wolf.class, dog.house.bounds().m_82400_(8),
                p -> p.m_6084_() && dog.m_21805_().equals(p.m_21805_()))) {
            if (survivor == victim || !(survivor instanceof cub frightened)) continue;
            frightened.mood(1, 80);
            // Remember which dog frightened them.
            frightened.getPersistentData().m_128362_("PuppyThreat", dog.m_20148_());
            frightened.getPersistentData().m_128356_("PuppyFrightAt", level.m_46467_() + 80);
            frightened.m_5496_(SoundEvents.f_12619_, 0.5F, 1.25F);
        }
        return body;
    }

    /** True once no puppies remain, every discovery is ready and no wash is pending. */
    static boolean settled(companion dog) {
        // Off the server or without a house the dog always counts as settled.
        if (!(dog.m_9236_() instanceof ServerLevel level) || !dog.hasHouse()) return true;
        boolean awaitingObservedAdoption = config.HURT_PETS.get() && brood.get(level.m_7654_())
                .awaitingAdoption(level, dog.m_21805_());
        // While brood reports the owner is still awaiting an adoption, the dog is never settled.
        if (awaitingObservedAdoption) return false;
        boolean pending = false;
        CompoundTag s = state(dog);
        // Any tracked cub without remains that is still loaded and alive keeps the dog unsettled.
        if (config.HURT_PETS.get() && belongs(dog, s)) for (Tag raw : s.m_128437_("Puppies", 10)) {
            CompoundTag pup = (CompoundTag) raw;
            if (!pup.m_128403_("Wolf") || pup.m_128403_("Body")) continue;
            if (level.m_8791_(pup.m_128342_("Wolf")) instanceof cub living
                    && living.m_6084_()) pending = true;
        }
        if (config.HURT_PETS.get()) {
            // Untracked cubs count too: any living tame cub of the owner within 48 of the house
            // keeps it pending.
            pending |= !level.m_6443_(cub.class, dog.house.bounds().m_82400_(HOME_REACH),
                    p -> p.m_6084_() && p.m_21824_() && dog.m_21805_() != null
                            && dog.m_21805_().equals(p.m_21805_())).isEmpty();
        }
        CompoundTag data = dog.getPersistentData();
        // Discoveries must also be ready, with no wash flag, puppy scene or WASH activity.
        pending |= !discoveriesReady(dog) || data.m_128471_("PuppyWashPending")
                || puppies.active(dog) || dog.activity() == activity.WASH;
        // Only a settled result removes BasementWaitSince.
        if (!pending) data.m_128473_("BasementWaitSince");
        return !pending;
    }

    static int losses(companion dog) {
        CompoundTag s = state(dog);
        // A foreign or unclaimed record reports zero losses.
        return belongs(dog, s) ? s.m_128451_("Losses") : 0;
    }

    static boolean allFound(companion dog) {
        CompoundTag s = state(dog);
        if (!belongs(dog, s)) return true;
        for (Tag raw : s.m_128437_("Puppies", 10)) {
            CompoundTag pup = (CompoundTag) raw;
            // The same test incident uses as its gate: an undiscovered body that is not
            // Unavailable blocks it.
            if (pup.m_128403_("Body") && !pup.m_128471_("Discovered") && !pup.m_128471_("Unavailable")) return false;
        }
        return true;
    }

    /** Every daytime body must be found; of the night ones, one sighting is enough. */
    static boolean discoveriesReady(companion dog) {
        // Day bodies must each be Discovered, while one Discovered night body covers them all;
        // e.g. three night bodies with one found and a found day body give true, while any unfound
        // day body gives false.
        CompoundTag s = state(dog);
        if (!belongs(dog, s)) return true;
        boolean anyNight = false, nightSeen = false;
        for (Tag raw : s.m_128437_("Puppies", 10)) {
            CompoundTag pup = (CompoundTag) raw;
            if (!pup.m_128403_("Body") || pup.m_128471_("Unavailable")) continue;
            if ("night".equals(pup.m_128461_("Site"))) {
                anyNight = true;
                nightSeen |= pup.m_128471_("Discovered");
            } else if (!pup.m_128471_("Discovered")) return false;
        }
        return !anyNight || nightSeen;
    }

    static boolean nightfall(companion dog) {
        // Active once there has been a loss, and then either at night or once the loss is overdue.
        return dog.m_9236_() instanceof ServerLevel l && dog.hasHouse() && config.HURT_PETS.get()
                && losses(dog) >= 1 && (!l.m_46461_() || overdue(dog));
    }

    /** Day counter from the overworld clock, shifted forward by 1000 ticks. */
    private static long night(ServerLevel level) {
        // Adding 1000 makes the counter roll over at overworld day time 23000 rather than 0: 22999
        // gives floorDiv(23999, 24000) = 0, and 23000 gives 1. The overworld clock keeps the count
        // the same in every dimension.
        return Math.floorDiv(level.m_7654_().m_129783_().m_46468_() + 1000L, 24000L);
    }

    /** True once a day has turned since the first loss, or the loss has waited too long. */
    static boolean overdue(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel l)) return false;
        CompoundTag s = state(dog);
        if (!belongs(dog, s) || s.m_128451_("Losses") < 1) return false;
        // With LossNight set, a loss at day time 20000 (night 0) becomes overdue at 23000 (night
        // 1), or after OVERDUE_TICKS from FirstLossAt, whichever comes first.
        if (s.m_128441_("LossNight"))
            return night(l) > s.m_128454_("LossNight")
                    || l.m_46467_() - s.m_128454_("FirstLossAt") >= OVERDUE_TICKS;
        // Records without LossNight fall back to OVERDUE_TICKS counted from the latest LossAt.
        return s.m_128441_("LossAt") && l.m_46467_() - s.m_128454_("LossAt") >= OVERDUE_TICKS;
    }

    private static boolean seenAwake(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel l)) return true;
        Vec3 sight = dog.m_20191_().m_82399_();
        for (Player player : l.m_6907_()) {
            // A player counts as seeing the dog when alive, not a spectator, passing the m_5803_
            // check, within 48 (compared as 48 * 48 = 2304), with sight, and with the m_82526_
            // product of its look vector and the normalized direction to the dog's box center
            // above 0.35.
            if (player.m_6084_() && !player.m_5833_() && !player.m_5803_() && player.m_20280_(dog) < 48 * 48 &&
                    player.m_142582_(dog) && player.m_20154_().m_82526_(sight.m_82546_(player.m_146892_()).m_82541_()) > .35)
                return true;
        }
        return false;
    }

    private static boolean ownerAsleep(companion dog) {
        return dog.companion() instanceof Player player && player.m_5803_();
    }

    /** Between tick 17500 and 23000 of the day. */
    static boolean late(companion dog) {
        // Day time is reduced modulo 24000, so 40000 becomes 16000, which is not late.
        long time = dog.m_9236_().m_46468_() % 24000L;
        return time >= LATE && time < 23000L;
    }

    /** Night sweep when nobody sees the dog and it is late, the owner is away or asleep, or the loss is overdue. */
    static boolean sweepDue(companion dog, LivingEntity owner, int away) {
        // owner must be non-null whenever it is neither late nor away for more than 200, because
        // m_5803_ is then called on it.
        return nightfall(dog) && !seenAwake(dog)
                && (late(dog) || away > 200 || owner.m_5803_() || overdue(dog));
    }

    /**
     * Night-time losses for every unwatched puppy at home; returns the
     * remains left behind.
     */
    static List<remains> sweep(companion dog) {
        List<remains> made = new ArrayList<>();
        // Returns an empty list outside nightfall or while a puppy scene runs.
        if (!nightfall(dog) || puppies.active(dog)) return made;
        ServerLevel level = (ServerLevel) dog.m_9236_();
        CompoundTag state = state(dog);
        // Reconciles first, then adds an entry for every cub at home, so cubs that never bonded
        // can be taken too.
        reconcileBodies(dog, state, owner(dog, dog.companion()));
        ListTag pups = state.m_128437_("Puppies", 10);
        List<cub> home = level.m_6443_(cub.class, dog.house.bounds().m_82400_(HOME_REACH),
                p -> p.m_6084_() && p.m_21824_() && dog.m_21805_().equals(p.m_21805_()));
        for (cub pup : home) {
            if (entry(pups, pup.m_20148_()) != null) continue;
            CompoundTag record = new CompoundTag();
            record.m_128362_("Wolf", pup.m_20148_());
            pups.add(record);
        }
        state.m_128365_("Puppies", pups);
        // Unless GrowthSeen is set, sweep waits CHALLENGE_WAIT after the newest discovery; e.g. a
        // body found at 5000 holds sweeps back until 6200. With no discovery yet there is no wait.
        if (!state.m_128471_("GrowthSeen") && lastFound(pups) > 0L
                && level.m_46467_() - lastFound(pups) < CHALLENGE_WAIT) return made;
        // When overdue or the owner is asleep, atHome drops its distance-from-house test.
        boolean darkWithoutVigil = overdue(dog) || ownerAsleep(dog);
        for (Tag raw : pups) {
            CompoundTag pup = (CompoundTag) raw;
            if (!pup.m_128403_("Wolf") || pup.m_128403_("Body")) continue;
            Wolf wolf = level.m_8791_(pup.m_128342_("Wolf")) instanceof Wolf w ? w : null;
            if (wolf == null || !atHome(dog, wolf, darkWithoutVigil)) continue;
            boolean watched = false;
            for (Player player : level.m_6907_()) {
                // Any single watching player spares the wolf. Late at night only discovery's 64
                // check counts; earlier the nearby-witness test also applies.
                watched |= late(dog) ? discovery.watching(player, wolf, 64)
                        : watching(player, wolf);
            }
            if (watched) continue;
            remains body = discovery.leaveRemains(dog, wolf, false);
            if (body == null) continue;
            pup.m_128362_("Body", body.m_20148_());
            // Order is the loss count before this loss, so the first night loss after a daytime
            // incident gets Order 1.
            pup.m_128405_("Order", state.m_128451_("Losses"));
            // The "night" site is what discoveriesReady treats as needing only one sighting among
            // its group.
            pup.m_128359_("Site", "night");
            pup.m_128356_("RestingPlace", body.m_20183_().m_121878_());
            state.m_128405_("Losses", state.m_128451_("Losses") + 1);
            state.m_128356_("LossAt", level.m_46467_());
            made.add(body);
        }
        // Locked, the wash flag and the saved record are written only when at least one body was
        // made.
        if (!made.isEmpty()) {
            state.m_128379_("Locked", true);
            dog.getPersistentData().m_128379_("PuppyWashPending", true);
            dog.getPersistentData().m_128365_(KEY, state);
        }
        return made;
    }

    /**
     * Requires a tame wolf of the owner that is alive, not passing the m_20159_, m_20160_,
     * m_21523_ or m_20072_ checks, and with no fluid at its feet. Unless longAbsence is set, it
     * must also be within HOME_REACH of the house box for cubs, or 12 for other wolves.
     */
    private static boolean atHome(companion dog, Wolf wolf, boolean longAbsence) {
        if (!wolf.m_6084_() || !wolf.m_21824_() || !dog.m_21805_().equals(wolf.m_21805_())
                || wolf.m_20159_() || wolf.m_20160_() || wolf.m_21523_() || wolf.m_20072_()) return false;
        if (!longAbsence && !dog.house.bounds().m_82400_(wolf instanceof cub ? HOME_REACH : 12).m_82390_(wolf.m_20182_())) return false;
        return dog.m_9236_().m_6425_(wolf.m_20183_()).m_76178_();
    }

    /** True while a puppy scene runs, an adopted puppy remains, or a loss is recent. */
    static boolean waiting(companion dog) {
        // A running puppy scene or WASH always counts as waiting.
        if (puppies.active(dog) || dog.activity() == activity.WASH) return true;
        CompoundTag state = state(dog);
        return unfinished(dog)
                || belongs(dog, state) && state.m_128451_("Losses") > 0
                        && dog.m_9236_().m_46467_() - state.m_128454_("LossAt") < 180;
    }

    /**
     * Stricter than atHome: non-cubs must stand inside the house box itself. The wolf's feet must
     * be loaded, within the world border and free of fluid, with a sturdy top face below them and
     * no collision for the wolf's box.
     */
    private static boolean available(companion dog, Wolf wolf) {
        if (!wolf.m_6084_() || !wolf.m_21824_() || !dog.m_21805_().equals(wolf.m_21805_())
                || wolf.m_20159_() || wolf.m_20160_() || wolf.m_21523_() || wolf.m_20072_()
                || !dog.house.bounds().m_82400_(wolf instanceof cub ? HOME_REACH : 0).m_82390_(wolf.m_20182_())) return false;
        BlockPos feet = wolf.m_20183_();
        return dog.m_9236_().m_46805_(feet) && dog.m_9236_().m_6857_().m_61937_(feet)
                && dog.m_9236_().m_6425_(feet).m_76178_()
                && dog.m_9236_().m_8055_(feet.m_7495_()).m_60783_(dog.m_9236_(), feet.m_7495_(), Direction.UP)
                && dog.m_9236_().m_45756_(wolf, wolf.m_20191_());
    }

    private static boolean eligible(companion dog, Wolf wolf, Player owner) {
        if (!available(dog, wolf)) return false;
        if (watching(owner, wolf)) return false;
        for (Player player : dog.m_9236_().m_6907_()) if (watching(player, wolf)) return false;
        return true;
    }

    private static boolean watching(Player player, Wolf wolf) {
        // Cubs and protected puppies are only counted as watched through discovery's check.
        boolean nearbyWitness = !(wolf instanceof cub) && !brood.protectedPuppy(wolf)
                && player != null && player.m_6084_() && !player.m_5833_() && !player.m_5803_()
                && player.m_20280_(wolf) < 64 && player.m_142582_(wolf);
        return nearbyWitness || discovery.watching(player, wolf, 64);
    }

    /** Whether the wolf stands at the site planned for this loss: bed, upper floor, or bed or pen. */
    private static boolean preferredSite(companion dog, Wolf wolf, int order) {
        BlockPos feet = wolf.m_20183_(), bed = dog.house.bed();
        // Beside the bed means within one block vertically, squared distance at most 9, with the
        // bed position or the block below it in BlockTags.f_13038_.
        boolean beside = Math.abs(feet.m_123342_() - bed.m_123342_()) <= 1
                && feet.m_123331_(bed) <= 9
                && (dog.m_9236_().m_8055_(bed).m_204336_(BlockTags.f_13038_)
                        || dog.m_9236_().m_8055_(bed.m_7495_()).m_204336_(BlockTags.f_13038_));
        // Order 0 wants the bed and order 1 an upper floor; order 2 and beyond accept the bed or
        // an enclosed pen.
        if (order == 0) return beside;
        if (order == 1) {
            // At least three blocks above the bed and under a roof.
            if (feet.m_123342_() < bed.m_123342_() + 3) return false;
            // A sturdy downward face 2, 3 or 4 blocks above the feet counts as a roof; e.g. feet
            // at bed level + 3 with such a block 3 above pass.
            for (int rise = 2; rise <= 4; rise++) {
                BlockPos roof = feet.m_6630_(rise);
                if (dog.m_9236_().m_8055_(roof).m_60783_(dog.m_9236_(), roof, Direction.DOWN)) return true;
            }
            return false;
        }
        if (beside) return true;
        return enclosedPen(dog, feet);
    }

    /** Closed in on all four sides within four blocks, at least two of them by fences, bars, gates or trapdoors. */
    private static boolean enclosedPen(companion dog, BlockPos center) {
        // barriers counts sides closed by any block, while walls counts only sides closed by a
        // barrier-type block.
        int walls = 0, barriers = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            boolean found = false;
            // Each side is scanned outward up to four blocks and stops at the first block that
            // closes it; a solid face pointing back toward the center also counts.
            for (int step = 1; step <= 4; step++) {
                BlockPos wall = center.m_5484_(direction, step);
                BlockState block = dog.m_9236_().m_8055_(wall);
                // Barrier-type blocks are those in BlockTags.f_13039_, the Blocks.f_50183_ block,
                // a fence gate with f_53341_ false, or a trapdoor with f_57514_ true whose facing
                // lies on the same axis as the side being scanned.
                boolean barrier = block.m_204336_(BlockTags.f_13039_)
                        || block.m_60713_(Blocks.f_50183_)
                        || block.m_60734_() instanceof FenceGateBlock && !block.m_61143_(FenceGateBlock.f_53341_)
                        || block.m_60734_() instanceof TrapDoorBlock && block.m_61143_(TrapDoorBlock.f_57514_)
                                && block.m_61143_(TrapDoorBlock.f_54117_).m_122434_() == direction.m_122434_();
                if (barrier || block.m_60783_(dog.m_9236_(), wall, direction.m_122424_())) {
                    found = true;
                    barriers++;
                    if (barrier) walls++;
                    break;
                }
            }
            // One open side rules out the pen at once.
            if (!found) return false;
        }
        return barriers == 4 && walls >= 2;
    }

    /** A wolf may flee unless confronted, or unless it is a tracked puppy before the first loss. */
    static boolean mayFlee(companion dog, Wolf wolf) {
        // A wolf being confronted never flees.
        if (puppies.confronting(dog, wolf)) return false;
        CompoundTag state = state(dog);
        // A foreign record, an untracked wolf, or any recorded loss allows fleeing, so tracked
        // puppies stay put only until the first loss.
        return !belongs(dog, state) || entry(state.m_128437_("Puppies", 10), wolf.m_20148_()) == null
                || state.m_128451_("Losses") > 0;
    }
}
