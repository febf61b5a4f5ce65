/*
 * Lets a player ask the companion, in English or Spanish, to guide them to the fixed CAVE
 * position, and then drives that walk each tick. request checks the words and the dog's state,
 * cancels competing behaviours and stores a CaveWalk tag holding the action revision, the
 * requesting player and a deadline. tick reads that tag every tick: it pauses while no player is
 * close and watching, replans a short hop every 20 ticks, and ends the walk on arrival, timeout or
 * repeated blocking. settle keeps the dog facing the nearest watching player, and cancel clears
 * the tag.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class caving {
    public static final BlockPos CAVE = new BlockPos(274, 66, -469);
    private static final String KEY = "CaveWalk";

    private caving() {}

    /**
     * All three patterns must hold on the normalized text: it names a cave or mine, it has a
     * guiding word, and it has no negation or stop word. "take me to the cave" passes, but "stop,
     * find the mine" fails on stop.
     */
    public static boolean requested(String words) {
        String text = order.normalize(words);
        return text.matches(".*\\b(cave|mine|cueva|mina)\\b.*")
                && text.matches(".*\\b(guide|lead|show|take|find|where|guia|guiame|lleva|llevame|muestra|muestrame|busca|donde)\\b.*")
                && !text.matches(".*\\b(no|not|don t|dont|never|stop|cancel|nunca|deja|pares)\\b.*");
    }

    public static boolean request(companion dog, ServerPlayer player, String words) {
        // Refuses when the dog fails safe, is already working or acting, or is outside dimension
        // f_46428_. CaveWalkTaken is never cleared anywhere here, so each dog guides at most once.
        if (!requested(words) || !safe(dog) || dog.working() || dog.actionTicks > 0
                || dog.getPersistentData().m_128471_("CaveWalkTaken")
                || !dog.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_)) return false;
        acclimation.cancel(dog);
        sunbathing.cancel(dog);
        obsession.cancel(dog);
        // Bumping actionRevision and storing the new value lets tick and settle notice when a
        // later action bumps it again, and then end the walk.
        dog.actionRevision++;
        CompoundTag state = new CompoundTag();
        state.m_128356_("Revision", dog.actionRevision);
        state.m_128362_("Player", player.m_20148_());
        // Deadline 12,000 ticks after the current level time; tick cancels once the time reaches
        // it.
        state.m_128356_("Until", dog.m_9236_().m_46467_() + 12_000L);
        dog.getPersistentData().m_128365_(KEY, state);
        dog.getPersistentData().m_128379_("CaveWalkTaken", true);
        dog.caveGuiding(true);
        dog.m_21839_(false);
        dog.activity(activity.FOLLOW, 0);
        dog.expression(1);
        return true;
    }

    /**
     * Returns false when no walk is active or it has just ended without arrival. Returns true
     * while guiding, including the arrival tick, which switches the dog to WATCH for 100.
     */
    public static boolean tick(companion dog) {
        CompoundTag state = dog.getPersistentData().m_128469_(KEY);
        if (state.m_128456_()) return false;
        if (!safe(dog) || !dog.m_9236_().m_46472_().equals(net.minecraft.world.level.Level.f_46428_)
                || dog.actionRevision != state.m_128454_("Revision")
                || dog.m_9236_().m_46467_() >= state.m_128454_("Until")) { cancel(dog); return false; }
        ServerLevel level = (ServerLevel) dog.m_9236_();
        ServerPlayer observer = observer(dog);
        dog.caveGuiding(true);
        dog.activity(activity.FOLLOW, 0);
        dog.expression(1);
        // m_20280_ is a squared distance, so the dog stops and waits while the nearest watching
        // player is over 40 blocks away. observer already drops anyone beyond 48 blocks or out of
        // sight.
        if (observer == null || dog.m_20280_(observer) > 1600.0) {
            dog.m_21573_().m_26573_();
            return true;
        }
        // Arrival means being within 1.5 blocks (2.25 squared) of the centre of the CAVE block.
        if (dog.m_20238_(Vec3.m_82539_(CAVE)) < 2.25) {
            cancel(dog);
            dog.activity(activity.WATCH, 100);
            return true;
        }
        // Replans on the first tick, before any Step flag exists, and afterwards only when the
        // tick count is a multiple of 20. Step is never cleared.
        if (dog.f_19797_ % 20 == 0 || !state.m_128441_("Step")) {
            Vec3 toward = Vec3.m_82539_(CAVE).m_82546_(dog.m_20182_());
            double distance = toward.m_165924_();
            // Aims straight at CAVE when within 12 blocks horizontally; otherwise it aims at a
            // point 12 blocks along the horizontal direction, at the dog's own height. For
            // example, with CAVE 30 blocks due east, the hop ends 12 blocks east.
            Vec3 step = distance <= 12.0 ? Vec3.m_82539_(CAVE) : dog.m_20182_().m_82520_(toward.f_82479_ / distance * 12.0, 0, toward.f_82481_ / distance * 12.0);
            Path route = null;
            // Tries heights nearest the hop first (0, +1, -1 … ±4). It keeps the first loaded spot
            // inside the world border that has no fluid, a sturdy block below, room for the dog's
            // moved box, and a path that reaches it.
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                BlockPos foot = BlockPos.m_274446_(step).m_6630_(dy);
                if (level.m_46805_(foot) && level.m_6857_().m_61937_(foot) && level.m_6425_(foot).m_76178_()
                        && level.m_8055_(foot.m_7495_()).m_60783_(level, foot.m_7495_(), net.minecraft.core.Direction.UP)
                        && level.m_45756_(dog, dog.m_20191_().m_82383_(Vec3.m_82539_(foot).m_82546_(dog.m_20182_())))) {
                    Path path = dog.m_21573_().m_7864_(foot, 0);
                    if (path != null && path.m_77403_()) { route = path; break; }
                }
            }
            state.m_128379_("Step", true);
            if (route != null) {
                // The speed swings between 0.59 and 0.85 with the tick count, so the pace varies.
                dog.m_21573_().m_26536_(route, 0.72 + 0.13 * Math.sin(dog.f_19797_ * 0.11));
                state.m_128405_("Blocked", 0);
            } else {
                // Each failed replan adds 20, about the ticks until the next try, so 20 failures
                // in a row reach 400 and end the walk. A found path resets the count.
                state.m_128405_("Blocked", state.m_128451_("Blocked") + 20);
                if (state.m_128451_("Blocked") >= 400) { cancel(dog); return false; }
            }
        }
        settle(dog);
        return true;
    }

    public static void settle(companion dog) {
        if (!dog.caveGuiding()) return;
        // With the tag missing, the stored revision reads as 0, so the mismatch cancels as well.
        if (!safe(dog) || dog.actionRevision != dog.getPersistentData().m_128469_(KEY).m_128454_("Revision")) {
            cancel(dog);
            return;
        }
        ServerPlayer player = observer(dog);
        if (player == null) return;
        Vec3 delta = player.m_20182_().m_82546_(dog.m_20182_());
        // Yaw follows the engine's atan2(-dx, dz) convention. The body turns toward it with a 12
        // degree limit and pitch is zeroed. The look target uses the dog's own eye height, so the
        // head stays level.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        dog.m_5616_(net.minecraft.util.Mth.m_14148_(dog.m_6080_(), yaw, 12F));
        dog.m_146926_(0);
        dog.attention(player.m_19879_());
        dog.m_21563_().m_24950_(player.m_20185_(), dog.m_20188_(), player.m_20189_(), 180.0F, 0.0F);
    }

    private static ServerPlayer observer(companion dog) {
        // Picks the closest player who is alive, m_5833_ false, within 48 blocks (2304 squared)
        // and in the dog's line of sight; returns null when there is none.
        return ((ServerLevel) dog.m_9236_()).m_6907_().stream()
                .filter(p -> p.m_6084_() && !p.m_5833_() && dog.m_20280_(p) <= 2304.0 && dog.m_142582_(p))
                .min(java.util.Comparator.comparingDouble(dog::m_20280_)).orElse(null);
    }

    public static void cancel(companion dog) {
        // Stops navigation only if a guide was running, so movement set by other behaviours is
        // left alone.
        if (dog.caveGuiding()) dog.m_21573_().m_26573_();
        dog.caveGuiding(false);
        dog.getPersistentData().m_128473_(KEY);
    }

    private static boolean safe(companion dog) {
        // Every condition must hold, and a ritual, liberation or director owning the dog vetoes
        // the walk. tick and settle cancel as soon as this fails.
        return dog.m_6084_() && dog.m_21824_() && (dog.isImpostor() || dog.phase() >= 2) && !dog.monster()
                && dog.scenePose() == 0 && dog.funnyTick() == 0 && !dog.m_21525_() && !dog.m_20159_()
                && !dog.m_20160_() && !dog.m_21523_() && !dog.m_20072_() && !dog.m_20077_()
                && dog.m_5448_() == null && dog.hugLookTick() == 0 && !ritual.owns(dog)
                && !liberation.controls(dog) && !director.controls(dog);
    }
}
