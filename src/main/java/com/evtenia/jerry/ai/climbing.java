/*
 * Moves a performer host to a wall near a rescue ferry during the "escape" phase and then climbs
 * it. tick checks the level, the script phase and the boat's distance from the dock, uses wall to
 * pick a spot, walks the host there, and then moves it in small capped steps along a block path.
 * plan builds these paths with an A* search. next caches them per host in routes and reuses them
 * until the target moves or they grow stale. release drops the cached route and returns a climbing
 * host to "walk". Climb distance and sound timing persist in the host's persistent data.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.ferry;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class climbing {
    /**
     * Entries are keyed weakly by host and are also removed in release, so a route lives only
     * while its host is still climbing.
     */
    private static final Map<performer, Route> routes = new WeakHashMap<>();

    private climbing() {
    }

    /**
     * Returns true when this code drove the host this tick, by walking or climbing, and false
     * after releasing it or when it does not apply.
     */
    static boolean tick(performer host, ServerPlayer player) {
        if (!(host.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(domain.DIMENSION)) return false;
        liberation script = liberation.get(level.m_7654_());
        // Takes the first vehicle of a participant player that is a ferry and a rescue actor, or
        // null if there is none.
        ferry boat = level.m_6907_().stream().filter(script::isParticipant).map(ServerPlayer::m_20201_)
                .filter(e -> e instanceof ferry b && script.isRescueActor(b)).map(e -> (ferry) e).findFirst().orElse(null);
        // While already in the "climb" clip, the 32-block range check and the walk-to-wall stage
        // below are skipped.
        boolean entering = host.clip().equals("climb");
        if (boat == null || !script.phase().equals("escape") || boat.m_20238_(Vec3.m_82539_(domain.DOCK)) < 144) {
            release(host);
            return false;
        }
        if (!entering && host.m_20182_().m_82546_(boat.m_20182_()).m_165925_() > 1024) return false;
        Vec3 wall = wall(level, host, boat.m_20182_());
        if (wall == null) {
            release(host);
            return false;
        }
        // Walk to the foot of the wall before starting to climb.
        if (!entering && wall.m_82546_(host.m_20182_()).m_165925_() > 2.25) {
            // Repaths only every 10 ticks or when the current navigation is done, and always aims
            // at y 49 rather than the stand point's own height.
            if (host.f_19797_ % 10 == 0 || host.m_21573_().m_26571_()) host.m_21573_().m_26519_(wall.f_82479_, 49, wall.f_82481_, 2.3);
            host.clip("walk");
            return true;
        }
        // Clears navigation, movement inputs and velocity so that only the step computed below
        // moves the host; the m_20242_ flag set here is cleared again in release.
        host.m_21573_().m_26573_();
        host.m_21566_().m_6849_(host.m_20185_(), host.m_20186_(), host.m_20189_(), 0);
        host.m_7910_(0);
        host.f_20902_ = 0;
        host.f_20901_ = 0;
        host.f_20900_ = 0;
        host.m_20256_(Vec3.f_82478_);
        host.m_20242_(true);
        host.clip("climb");
        Vec3 next = next(level, host, wall);
        Vec3 delta = next.m_82546_(host.m_20182_());
        // An empty route makes next return the host's own position and so a zero delta; if the
        // host is then still more than 0.5 blocks from the wall (0.25 squared), the climb is
        // abandoned.
        if (delta.m_82556_() < 0.000001 && host.m_20238_(wall) > 0.25) {
            release(host);
            return false;
        }

        double speed = .23;
        double dh = Math.sqrt(delta.m_165925_());
        // Horizontal motion is capped at 0.23 per tick and vertical motion is clamped to ±0.13.
        // For example, a delta of (0.6, 0.5, 0.8) gives dh 1.0, so the step is (0.138, 0.13,
        // 0.184). The .001 floor avoids dividing by zero when the target is straight above.
        Vec3 step = new Vec3(delta.f_82479_ * Math.min(1, speed / Math.max(.001, dh)),
                Math.max(-.13, Math.min(.13, delta.f_82480_)),
                delta.f_82481_ * Math.min(1, speed / Math.max(.001, dh)));
        Vec3 old = host.m_20182_();
        host.m_6478_(MoverType.SELF, step);
        double moved = host.m_20182_().m_82554_(old);
        // The host tried to move but was blocked, so it stops climbing instead of pushing against
        // the obstacle.
        if (moved < .001 && step.m_82556_() > .0001) {
            release(host);
            return false;
        }
        host.climbAdvance(moved);
        CompoundTag data = host.getPersistentData();
        double distance = data.m_128459_("ClimbingDistance") + moved;
        // Play the scramble sound every 10 blocks climbed, at most once per 40 ticks.
        if (moved > .02 && (!data.m_128441_("ClimbingSoundAt") || distance - data.m_128459_("ClimbingSoundAt") >= 10) && level.m_46467_() >= data.m_128454_("ClimbingSoundAfter")) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(jerry.id("scramble"));
            if (sound != null) level.m_6263_(null, host.m_20185_(), host.m_20186_(), host.m_20189_(), sound, SoundSource.HOSTILE, 1.5f, 1);
            data.m_128347_("ClimbingSoundAt", distance);
            data.m_128356_("ClimbingSoundAfter", level.m_46467_() + 40);
        }
        data.m_128347_("ClimbingDistance", distance);
        host.m_20256_(Vec3.f_82478_);
        host.f_19789_ = 0;
        // Yaw, head and body are locked to -90 and pitch to 0 every tick, so the host keeps one
        // facing while it is moved by step.
        host.m_146922_(-90);
        host.f_20885_ = -90;
        host.f_20883_ = -90;
        host.m_146926_(0);
        return true;
    }

    private static void release(performer host) {
        routes.remove(host);
        if (host.clip().equals("climb")) {
            host.m_20242_(false);
            host.m_20256_(Vec3.f_82478_);
            host.f_20902_ = 0;
            host.f_20901_ = 0;
            host.f_20900_ = 0;
            host.clip("walk");
        }
    }

    private static Vec3 next(ServerLevel level, performer host, Vec3 target) {
        Route route = routes.get(host);
        // Replans when the target has shifted more than 2 blocks (4 squared) or the route is older
        // than 20 ticks.
        if (route == null || route.target.m_82557_(target) > 4 || host.f_19797_ - route.created > 20) {
            route = plan(level, host, target);
            routes.put(host, route);
        }
        while (!route.steps.isEmpty() && host.m_20238_(route.steps.peekFirst()) < .0009) route.steps.removeFirst();
        return route.steps.isEmpty() ? host.m_20182_() : route.steps.peekFirst();
    }

    // A* search over block cells within a bounded box around start and goal.
    private static Route plan(ServerLevel level, performer host, Vec3 target) {
        BlockPos start = cell(host.m_20182_());
        BlockPos goal = cell(target);
        // cost holds path length so far, previous links each cell back toward start, and room
        // caches each cell's free-space result so it is checked only once.
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingDouble(Node::score));
        HashMap<BlockPos, Double> cost = new HashMap<>();
        HashMap<BlockPos, BlockPos> previous = new HashMap<>();
        HashMap<BlockPos, Boolean> room = new HashMap<>();
        cost.put(start, 0D);
        queue.add(new Node(start, estimate(start, goal)));
        int used = 0;
        // Stops after 2500 expansions and then falls through to an empty route.
        while (!queue.isEmpty() && ++used <= 2500) {
            BlockPos current = queue.remove().pos;
            if (current.equals(goal)) {
                ArrayDeque<Vec3> steps = new ArrayDeque<>();
                BlockPos back = goal;
                while (!back.equals(start)) {
                    steps.addFirst(point(back));
                    back = previous.get(back);
                }
                // When start and goal are the same cell, the path is empty, so the exact target is
                // used unless the host is within 0.1 blocks of it.
                if (steps.isEmpty() && host.m_20238_(target) > .01) steps.add(target);
                return new Route(target, steps, host.f_19797_);
            }
            // Each of the six axis moves costs 1, which keeps the estimate admissible.
            double passed = cost.get(current) + 1;
            for (Direction side : Direction.values()) {
                BlockPos nextPos = current.m_121945_(side);
                // Neighbours must stay within 4 blocks of the start–goal span in x and z, and in y
                // between the lowest of start, goal and 50 and the highest of start, goal and 57.
                // A cell is also skipped unless this path reaches it more cheaply.
                if (nextPos.m_123341_() < Math.min(start.m_123341_(), goal.m_123341_()) - 4 || nextPos.m_123341_() > Math.max(start.m_123341_(), goal.m_123341_()) + 4 || nextPos.m_123343_() < Math.min(start.m_123343_(), goal.m_123343_()) - 4 || nextPos.m_123343_() > Math.max(start.m_123343_(), goal.m_123343_()) + 4 || nextPos.m_123342_() < Math.min(start.m_123342_(), Math.min(goal.m_123342_(), 50)) || nextPos.m_123342_() > Math.max(start.m_123342_(), Math.max(goal.m_123342_(), 57)) || passed >= cost.getOrDefault(nextPos, Double.MAX_VALUE)) continue;
                boolean open = room.computeIfAbsent(nextPos, p -> level.m_45756_(host, host.m_20191_().m_82383_(point(p).m_82546_(host.m_20182_()))));
                if (!open) continue;
                // The host's box is swept from the current point to the next one and shrunk by
                // .001, so that merely touching a face does not block the move.
                AABB span = host.m_20191_().m_82383_(point(current).m_82546_(host.m_20182_())).m_82369_(point(nextPos).m_82546_(point(current))).m_82406_(.001);
                if (level.m_45756_(host, span)) {
                    cost.put(nextPos, passed);
                    previous.put(nextPos, current);
                    queue.add(new Node(nextPos, passed + estimate(nextPos, goal)));
                }
            }
        }
        return new Route(target, new ArrayDeque<>(), host.f_19797_);
    }

    private static double estimate(BlockPos a, BlockPos b) {
        return a.m_123333_(b);
    }

    private static BlockPos cell(Vec3 v) {
        // Undoes point: x is shifted by .35 before rounding, so x 10.35 gives cell 10 and point
        // gives 10.35 again. z is floored and returns as the block centre, and y is rounded.
        return new BlockPos((int) Math.round(v.f_82479_ - .35), (int) Math.round(v.f_82480_), (int) Math.floor(v.f_82481_));
    }

    private static Vec3 point(BlockPos p) {
        return new Vec3(p.m_123341_() + .35, p.m_123342_(), p.m_123343_() + .5);
    }

    private record Node(BlockPos pos, double score) {
    }

    private record Route(Vec3 target, ArrayDeque<Vec3> steps, int created) {
    }

    // Finds a free standing spot next to a solid block near the boat, searching rows outward from the center.
    static Vec3 wall(ServerLevel level, performer host, Vec3 source) {
        // Starts three blocks toward lower z and three toward higher x from the source.
        int row = BlockPos.m_274446_(source).m_123343_() - 3, first = BlockPos.m_274446_(source).m_123341_() + 3;
        // Tries the centre row first, then alternates outward up to four rows each way.
        for (int offset : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
            int z = row + offset;
            for (int x = first; x < first + 13; x++)
                for (int y = 54; y >= 51; y--) {
                    BlockPos wallPos = new BlockPos(x, y + 1, z);
                    if (!level.m_8055_(wallPos).m_60804_(level, wallPos)) continue;
                    // The stand point is 0.65 short of the solid block's x, at the height just
                    // below it. The first point where the host's box fits is returned, so nearer
                    // rows win, then lower x, then higher y.
                    Vec3 stand = new Vec3(x - .65, y, z + .5);
                    if (level.m_45756_(host, host.m_20191_().m_82383_(stand.m_82546_(host.m_20182_())))) return stand;
                }
        }
        return null;
    }
}
