/*
 * Keeps world-saved records that let a player's companion dog be found and brought back: where
 * each admitted dog was last seen, whether it was following, and per-owner flags about adoptions
 * and a dog tracked as a Tom. Entity events feed remember and removed, which keep the entries
 * current. tick runs for each player and acts when a recall is forced, or when a following dog is
 * far off or in another dimension: it loads the dog's chunk, runs a long chain of exclusions and
 * teleports the dog to a spot found by safePlace. With SHARED_COMPANION set, one sharedDog is
 * chosen and the per-owner queries answer for every owner. Mutations call m_77762_ only when state
 * really changes, and load and m_7176_ use the same tag layout.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;

public final class recovery extends net.minecraft.world.level.saveddata.SavedData {
    /**
     * Marks an entry with no dawn reunion. It is never written to the tag, and load turns a
     * missing key back into this value.
     */
    private static final long NO_REUNION = Long.MIN_VALUE;

    /**
     * Holds the dog's body UUID, its dimension id as a string, its last block position, whether it
     * should follow, and its reunion day index. remember relies on record equality to notice
     * changes.
     */
    private record Entry(java.util.UUID dog, String dimension, net.minecraft.core.BlockPos pos,
                         boolean following, long normalReunionDay) {
    }

    /**
     * Keyed by companionId, which tick matches against the player's UUID. m_7176_ saves the key as
     * "Owner".
     */
    private final java.util.Map<java.util.UUID, Entry> entries = new java.util.HashMap<>();
    /**
     * Maps a player UUID to the m_46467_ value at which that player's forced recall expires. It is
     * not saved, and neither is lastPositions.
     */
    private final java.util.Map<java.util.UUID, Long> requests = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> lastPositions = new java.util.HashMap<>();
    /**
     * Only admit sets this, and only in shared mode. removed clears it when the dog is truly gone.
     */
    private java.util.UUID sharedDog;
    private boolean starterPlaced;

    public boolean starterPlaced() {
        // Also reports true once a shared companion exists, even if the flag itself was never set.
        return starterPlaced || hasSharedCompanion();
    }

    public void starterPlaced(boolean placed) {
        if (starterPlaced != placed) {
            starterPlaced = placed;
            m_77762_();
        }
    }

    private final java.util.Set<java.util.UUID> secondDogOwners = new java.util.HashSet<>();
    /**
     * Stores one Tom per owner. lostToms is saved only as a flag on each toms row, so a lost mark
     * survives a reload only while the owner still has a toms entry.
     */
    private final java.util.Map<java.util.UUID, java.util.UUID> toms = new java.util.HashMap<>();
    private final java.util.Set<java.util.UUID> lostToms = new java.util.HashSet<>();

    private final java.util.Set<java.util.UUID> closedAdoptions = new java.util.HashSet<>();

    public boolean adoptionsClosed(java.util.UUID owner) {
        // In shared mode, any single owner's closed flag answers for every owner. hasTom, lostTom
        // and canAdoptAnother follow the same rule.
        return config.SHARED_COMPANION.get() ? !closedAdoptions.isEmpty() : closedAdoptions.contains(owner);
    }

    public boolean hasTom(java.util.UUID owner) {
        return config.SHARED_COMPANION.get() ? !toms.isEmpty() : toms.containsKey(owner);
    }

    public boolean lostTom(java.util.UUID owner) {
        return config.SHARED_COMPANION.get() ? !lostToms.isEmpty() : lostToms.contains(owner);
    }

    public boolean isTomCandidate(java.util.UUID owner, java.util.UUID dog) {
        // Compares against this owner's own entry even in shared mode. Since lostTom follows the
        // shared rule, any lost Tom disqualifies every candidate there.
        return dog.equals(toms.get(owner)) && !lostTom(owner);
    }

    public void rememberTom(java.util.UUID owner, java.util.UUID dog) {
        // put returns the previous dog, so a change is flagged only when a different dog, or the
        // first one, is stored.
        if (owner != null && !dog.equals(toms.put(owner, dog))) m_77762_();
    }

    public void forgetTom(java.util.UUID owner, java.util.UUID dog) {
        // Removes the entry only when it still names this dog, so a stale call cannot clear a
        // newer Tom.
        if (owner != null && dog.equals(toms.get(owner))) {
            toms.remove(owner);
            m_77762_();
        }
    }

    public void tomDied(java.util.UUID owner, java.util.UUID dog) {
        // && binds tighter than ||, so this returns on a null owner, or when another dog is
        // already this owner's Tom. For example, owner with Tom A and dog B dies: return. Owner
        // with no Tom: B is recorded and marked lost. In shared mode, any owner's Tom counts.
        if (owner == null || !dog.equals(toms.get(owner)) && hasTom(owner)) return;
        rememberTom(owner, dog);
        if (lostToms.add(owner)) m_77762_();
    }

    public boolean canAdoptAnother(java.util.UUID owner) {
        return config.SHARED_COMPANION.get() ? !secondDogOwners.isEmpty() : secondDogOwners.contains(owner);
    }

    public boolean hasSharedCompanion() {
        // Unlike hasCompanion, this is also false whenever shared mode is off.
        return config.SHARED_COMPANION.get() && (sharedDog != null || !entries.isEmpty());
    }

    public boolean hasCompanion() {
        return sharedDog != null || !entries.isEmpty();
    }

    /**
     * With a shared companion only one dog is admitted; impostors are admitted only
     * while something still holds them.
     */
    public boolean admit(companion dog) {
        // Impostors never touch sharedDog or entries. They are admitted only when liberation keeps
        // them and one of the listed holders claims them, or when betrayal or guardian holds them.
        if (dog.isImpostor()) {
            return dog.m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                    && ((liberation.get(level.m_7654_()).keepsImpostor(dog)
                    && (ritual.owns(dog)
                    || liberation.get(level.m_7654_()).isRescueActor(dog)
                    || director.get(level.m_7654_()).admits(dog)
                    || intrigue.get(level.m_7654_()).admitsImpostor(dog)))
                    || betrayal.hunting(dog)
                    || guardian.holdsBody(dog));
        }
        // Without shared mode, every non-impostor is admitted.
        if (!config.SHARED_COMPANION.get()) return true;
        // On the first shared-mode admission, this picks the stored dog whose UUID string sorts
        // lowest, or this dog if nothing is stored, then deletes every other entry. With stored
        // dogs "3…" and "a…", "3…" wins, the "a…" entry goes, and this call returns true only for
        // "3…".
        if (sharedDog == null) {
            sharedDog = entries.values().stream().map(Entry::dog)
                    .min(java.util.Comparator.comparing(java.util.UUID::toString))
                    .orElse(dog.m_20148_());
            entries.values().removeIf(entry -> !entry.dog.equals(sharedDog));
            m_77762_();
        }
        return sharedDog.equals(dog.m_20148_());
    }

    public static recovery get(MinecraftServer server) {
        // Fetches the instance stored under "jerry_companions" from the m_129783_ level's storage,
        // creating it through load or the constructor.
        return server.m_129783_().m_8895_()
                .m_164861_(recovery::load, recovery::new, "jerry_companions");
    }

    public void remember(companion dog) {
        if (dog.isImpostor()) return;
        // Requires a non-impostor that admit accepts, m_21824_ true and a non-null companionId.
        // admit may choose sharedDog as a side effect.
        if (!admit(dog) || !dog.m_21824_() || dog.companionId() == null) return;
        // In story playstyle, an owner whose dog has seenCellar gets adoptions closed for good.
        if (dog.seenCellar && dog.m_21805_() != null
                && dog.m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && playstyle.get(level.m_7654_()).story()
                && closedAdoptions.add(dog.m_21805_())) {
            m_77762_();
        }
        if (dog.m_21805_() != null && secondDogOwners.add(dog.m_21805_())) {
            m_77762_();
        }

        // following is false for STAY, monster or gathering dogs, so tick pulls those only when
        // forced or on a dawn reunion.
        var entry = new Entry(dog.m_20148_(), dog.m_9236_().m_46472_().m_135782_().toString(),
                dog.m_20183_(), dog.activity() != activity.STAY && !dog.monster()
                        && !dog.gathering(), normalReunionDay(dog));
        // Entries are keyed by companion id; if the dog's body UUID now sits under
        // another key, drop that one so no two entries restore the same dog.
        if (entries.entrySet().removeIf(existing -> existing.getValue().dog.equals(dog.m_20148_())
                && !existing.getKey().equals(dog.companionId()))) {
            m_77762_();
        }
        // Thanks to record equality, a re-remember that changes no field does not call m_77762_.
        if (!entry.equals(entries.put(dog.companionId(), entry))) m_77762_();
    }

    private static long normalReunionDay(companion dog) {
        // Only a monster in normal playstyle that is not STAY, and has m_21827_, m_21523_ and
        // m_20159_ all false, gets a reunion day.
        if (!(dog.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)
                || !playstyle.get(level.m_7654_()).normal()
                || !dog.monster() || dog.activity() == activity.STAY || dog.m_21827_()
                || dog.m_21523_() || dog.m_20159_()) return NO_REUNION;

        long now = level.m_7654_().m_129783_().m_46468_();
        var clock = new uneasiness();
        clock.load(dog.getPersistentData().m_128469_("StrangeDays").m_128467_("Clock"));
        int status = clock.advance(now);
        // Day index from m_46468_, bumped by one when the clock status is 3. For example, now
        // 50000 gives day 2, or day 3 if status is 3.
        return Math.floorDiv(now, 24000) + (status == 3 ? 1 : 0);
    }

    public void request(net.minecraft.server.level.ServerPlayer player) {
        // A later request replaces the earlier expiry, so repeated requests extend the window.
        requests.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + 240);
    }

    public void removed(companion dog) {
        // The dog still exists in another dimension, so its entry is kept as is.
        if (dog.m_146911_() == net.minecraft.world.entity.Entity.RemovalReason.CHANGED_DIMENSION) return;
        // A missing reason, or one where m_146965_ is false, is treated like an unload: the dog is
        // re-remembered rather than dropped.
        if (dog.m_146911_() == null || !dog.m_146911_().m_146965_()) {
            remember(dog);
            return;
        }
        boolean changed = entries.values().removeIf(entry -> entry.dog.equals(dog.m_20148_()));
        // A dog that truly left may choose its next owner. A chunk unload must not.
        if (dog.m_20148_().equals(sharedDog)) {
            sharedDog = null;
            changed = true;
        }
        if (changed) m_77762_();
    }

    public void forgetSession(java.util.UUID player) {
        // Clears only the transient per-player state. The saved entry stays.
        requests.remove(player);
        lastPositions.remove(player);
    }

    public void tick(net.minecraft.server.level.ServerPlayer player) {
        // Skipped during a ritual, recollection or active intrigue. Otherwise it runs on every
        // 20th f_19797_ tick while the player passes m_6084_ and not m_5833_.
        if (ritual.active(player) || recollection.bound(player)
                || intrigue.get(player.f_8924_).active()) return;
        if (player.f_19797_ % 20 != 0 || !player.m_6084_() || player.m_5833_()) return;
        var identity = player.m_20148_();
        // A jump of more than 64 blocks since the last check counts as a recall request.
        var last = lastPositions.put(identity, player.m_20182_());
        if (last != null && last.m_82557_(player.m_20182_()) > 64 * 64) request(player);
        var entry = entries.get(identity);
        if (entry == null) return;

        long now = player.f_8924_.m_129783_().m_46467_();
        // Drops an expired request. For example, an expiry of 1240 at now 1241 is removed and
        // forced becomes false. An absent key reads as 0, and the remove does nothing.
        if (requests.getOrDefault(identity, 0L) < now) requests.remove(identity);
        boolean forced = requests.containsKey(identity);
        boolean sameDimension = entry.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString());
        boolean dawnReunion = playstyle.get(player.f_8924_).normal()
                && entry.normalReunionDay != NO_REUNION
                && Math.floorDiv(player.f_8924_.m_129783_().m_46468_(), 24000) >= entry.normalReunionDay;
        // Continues only when forced, or when following or due a reunion while in another
        // dimension or at least 32 blocks away. For example, a following dog stored 20 blocks away
        // in the same dimension gives 400 < 1024 and returns.
        if (!forced && (!(entry.following || dawnReunion) || sameDimension && entry.pos.m_123331_(player.m_20183_()) < 32 * 32)) return;

        var source = player.f_8924_.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(entry.dimension)));
        if (source == null) return;
        // A radius-2 ticket at the stored position lets m_8791_ find the dog. Only the gathering
        // and normal-playstyle exits and a successful teleport release it.
        source.m_7726_().m_8387_(net.minecraft.server.level.TicketType.f_9447_,
                new net.minecraft.world.level.ChunkPos(entry.pos), 2, entry.pos);

        var saved = source.m_8791_(entry.dog);
        // Stops if the dog is not loaded there or now belongs to another player.
        if (!(saved instanceof companion dog) || !identity.equals(dog.companionId())) return;
        if (sameDimension && dog.gathering()) {
            requests.remove(identity);
            source.m_7726_().m_8438_(net.minecraft.server.level.TicketType.f_9447_,
                    new net.minecraft.world.level.ChunkPos(entry.pos), 2, entry.pos);
            return;
        }
        // In normal playstyle these cancel even a forced request, including a dog tagged as a
        // NightHunt Victim.
        if (playstyle.get(player.f_8924_).normal()
                && (dog.monster() || ritual.owns(dog) || dog.activity() == activity.STAY
                || dog.m_21827_() || dog.m_21523_() || dog.m_20159_()
                || dog.getPersistentData().m_128469_("StrangeDays").m_128469_("NightHunt").m_128403_("Victim"))) {
            requests.remove(identity);
            source.m_7726_().m_8438_(net.minecraft.server.level.TicketType.f_9447_,
                    new net.minecraft.world.level.ChunkPos(entry.pos), 2, entry.pos);
            return;
        }
        var global = liberation.get(player.f_8924_);
        // These returns keep the request, so a forced recall is retried every check until it
        // expires.
        if (global.isJourneyCompanion(dog) || carrying.controls(dog)
                || doubles.controls(dog, director.get(player.f_8924_).m_7176_(new net.minecraft.nbt.CompoundTag()))
                || global.isRealCompanion(dog)
                && (dog.activity() == activity.STAY || dog.m_21827_())) return;
        // While liberation is active, a real companion outside domain is never pulled into the
        // domain dimension.
        if (global.active() && global.isRealCompanion(dog)
                && player.m_9236_().m_46472_().equals(domain.DIMENSION)
                && !dog.m_9236_().m_46472_().equals(domain.DIMENSION)) return;
        if (ritual.owns(dog)) return;
        // Refuge, monster, STAY and m_20159_ block only unforced recalls.
        if (!forced && refuge.active(dog)) return;
        if (!forced && (dog.monster() || dog.activity() == activity.STAY || dog.m_20159_())) return;

        var safe = safePlace(player.m_284548_(), player.m_20183_(), dog);
        // No safe block means no move. The request and ticket stay for the next check.
        if (safe == null) return;

        dog.m_8127_();
        dog.m_21455_(true, true);
        // The dog is looked up again by UUID in the player's level, which finds it whether or not
        // the teleport kept the same object.
        java.util.UUID returning = dog.m_20148_();
        if (dog.m_264318_(player.m_284548_(), safe.m_123341_() + 0.5,
                safe.m_123342_(), safe.m_123343_() + 0.5, java.util.Set.of(), player.m_146908_(), 0)) {
            var arrived = player.m_284548_().m_8791_(returning);
            if (arrived instanceof companion recovered) {
                recovered.returnToOwner(player);
                // Updates the entry to the new dimension and position.
                remember(recovered);
            }
            requests.remove(identity);
            source.m_7726_().m_8438_(net.minecraft.server.level.TicketType.f_9447_,
                    new net.minecraft.world.level.ChunkPos(entry.pos), 2, entry.pos);
        }
    }

    /** Chooses a nearby, warded, standable block instead of teleporting into a wall. */
    public static net.minecraft.core.BlockPos safePlace(net.minecraft.server.level.ServerLevel level,
                                                         net.minecraft.core.BlockPos player, companion dog) {
        // Tries rings 2 to 5 blocks out along the four cardinal directions only, with heights
        // ordered 0, 1, -1, up to ±3, so level ground is preferred. That is at most 112
        // candidates, and the first one passing every test wins.
        for (int radius = 2; radius <= 5; radius++) {
            for (int lift : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                for (var direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    var candidate = player.m_5484_(direction, radius).m_7918_(0, lift, 0);
                    var center = net.minecraft.world.phys.Vec3.m_82539_(candidate);
                    // The block must pass m_46805_ and the world border, stand on a face that is
                    // sturdy upward, have no fluid in it or below it, and leave room for the dog's
                    // box when moved to the block's center.
                    if (level.m_46805_(candidate) && level.m_6857_().m_61937_(candidate)
                            && level.m_8055_(candidate.m_7495_()).m_60783_(level, candidate.m_7495_(), net.minecraft.core.Direction.UP)
                            && level.m_6425_(candidate).m_76178_()
                            && level.m_6425_(candidate.m_7495_()).m_76178_()
                            && level.m_45756_(dog, dog.m_20191_().m_82383_(center.m_82546_(dog.m_20182_())))) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    public static recovery load(CompoundTag tag) {
        var result = new recovery();
        result.starterPlaced = tag.m_128471_("StarterPlaced");
        // Reads lists of compound tags (type 10). Rows missing a key are skipped, and requests and
        // lastPositions start empty.
        for (var rawEntry : tag.m_128437_("ClosedAdoptions", 10)) {
            var saved = (CompoundTag) rawEntry;
            if (saved.m_128403_("Owner")) result.closedAdoptions.add(saved.m_128342_("Owner"));
        }
        for (var rawEntry : tag.m_128437_("Toms", 10)) {
            var saved = (CompoundTag) rawEntry;
            if (saved.m_128403_("Owner") && saved.m_128403_("Dog")) {
                result.toms.put(saved.m_128342_("Owner"), saved.m_128342_("Dog"));
                if (saved.m_128471_("Lost")) result.lostToms.add(saved.m_128342_("Owner"));
            }
        }
        for (var rawEntry : tag.m_128437_("SecondDogOwners", 10)) {
            var saved = (CompoundTag) rawEntry;
            if (saved.m_128403_("Owner")) result.secondDogOwners.add(saved.m_128342_("Owner"));
        }
        for (var rawEntry : tag.m_128437_("Dogs", 10)) {
            var saved = (CompoundTag) rawEntry;
            // Rows whose Dimension does not parse through m_135820_ are dropped.
            if (saved.m_128403_("Owner") && saved.m_128403_("Dog")
                    && net.minecraft.resources.ResourceLocation.m_135820_(saved.m_128461_("Dimension")) != null) {
                result.entries.put(saved.m_128342_("Owner"),
                        new Entry(saved.m_128342_("Dog"), saved.m_128461_("Dimension"),
                                net.minecraft.core.BlockPos.m_122022_(saved.m_128454_("Pos")),
                                saved.m_128471_("Following"),
                                saved.m_128441_("NormalReunionDay")
                                        ? saved.m_128454_("NormalReunionDay") : NO_REUNION));
            }
        }
        if (tag.m_128403_("SharedDog")) result.sharedDog = tag.m_128342_("SharedDog");
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Mirrors load's layout. Pos is packed with m_121878_ and unpacked in load with m_122022_.
        tag.m_128379_("StarterPlaced", starterPlaced);
        var closed = new ListTag();
        for (java.util.UUID owner : closedAdoptions) {
            var saved = new CompoundTag();
            saved.m_128362_("Owner", owner);
            closed.add(saved);
        }
        tag.m_128365_("ClosedAdoptions", closed);
        var family = new ListTag();
        toms.forEach((owner, dog) -> {
            var saved = new CompoundTag();
            saved.m_128362_("Owner", owner);
            saved.m_128362_("Dog", dog);
            saved.m_128379_("Lost", lostToms.contains(owner));
            family.add(saved);
        });
        tag.m_128365_("Toms", family);
        var allowed = new ListTag();
        for (java.util.UUID owner : secondDogOwners) {
            var saved = new CompoundTag();
            saved.m_128362_("Owner", owner);
            allowed.add(saved);
        }
        tag.m_128365_("SecondDogOwners", allowed);
        // Omitted when null, so load leaves sharedDog unset.
        if (sharedDog != null) tag.m_128362_("SharedDog", sharedDog);
        var list = new ListTag();
        entries.forEach((owner, entry) -> {
            var saved = new CompoundTag();
            saved.m_128362_("Owner", owner);
            saved.m_128362_("Dog", entry.dog);
            saved.m_128359_("Dimension", entry.dimension);
            saved.m_128356_("Pos", entry.pos.m_121878_());
            saved.m_128379_("Following", entry.following);
            if (entry.normalReunionDay != NO_REUNION) {
                saved.m_128356_("NormalReunionDay", entry.normalReunionDay);
            }
            list.add(saved);
        });
        tag.m_128365_("Dogs", list);
        return tag;
    }
}
