/*
 * Steers a free companion back toward a player in short path segments. Every tenth age, tick asks
 * navigation for a path to the player's block and cuts it at the first node that is unloaded or
 * more than 24 blocks away. It then starts that segment and remembers the resulting Path together
 * with the level and actionRevision. The route counts as owned only while navigation still holds
 * that exact Path object, so any other code re-pathing the dog releases it, and cancel stops
 * navigation only while the route is still owned.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class rejoining {
    private record Route(Path path, ServerLevel level, long revision) {}

    /**
     * Weak keys let an entry disappear once the dog is no longer referenced elsewhere.
     */
    private static final Map<companion, Route> routes = new WeakHashMap<>();
    private rejoining() {}

    /**
     * Returns true when this call took charge of the dog, and false when the dog is not free or
     * its navigation is busy with a path it does not own.
     */
    static boolean tick(ServerPlayer player, companion dog, int age) {
        if (!free(dog) || player == null || !player.m_6084_() || player.m_5833_()
                || player.m_5803_() || player.m_9236_() != dog.m_9236_()) {
            cancel(dog);
            return false;
        }
        ServerLevel level = player.m_284548_();
        PathNavigation navigation = dog.m_21573_();
        Route owned = routes.get(dog);
        if (owned != null && (owned.level() != level || owned.revision() != dog.actionRevision
                || owned.path() != navigation.m_26570_())) {
            cancel(dog);
            owned = null;
        }
        // Navigation that is busy with a path from elsewhere is left alone.
        if (owned == null && !navigation.m_26571_()) return false;
        if (owned != null && !loaded(level, owned.path())) {
            cancel(dog);
            owned = null;
        }

        dog.voiceResponsive(false);
        dog.activity(activity.FOLLOW, 0);
        dog.m_21563_().m_24960_(player, 10.0F, 8.0F);
        // Within 3 blocks (9 squared), the walk ends and the call still counts as handled.
        if (dog.m_20280_(player) <= 9.0) {
            cancel(dog);
            return true;
        }
        if (age % 10 != 0) return true;
        if (owned != null && !navigation.m_26571_()) return true;

        Path raw = navigation.m_148218_(player.m_20183_(), 1, 32);
        if (raw == null) return true;
        ArrayList<Node> nodes = new ArrayList<>();
        for (int i = 0; i < raw.m_77398_(); i++) {
            Node node = raw.m_77375_(i);
            BlockPos pos = node.m_77288_();
            // Keeps nodes only up to the first one that is unloaded or more than 24 blocks (576
            // squared) from the dog.
            if (!loaded(level, pos) || dog.m_20238_(Vec3.m_82539_(pos)) > 24.0 * 24.0) break;
            nodes.add(node);
        }
        // A segment needs at least two nodes, and its end must be at least 1 block away.
        if (nodes.size() < 2) return true;
        BlockPos end = nodes.get(nodes.size() - 1).m_77288_();
        if (dog.m_20238_(Vec3.m_82539_(end)) < 1.0) return true;
        Path step = new Path(nodes, end, true);
        // Stores navigation's current path rather than step, because later identity checks compare
        // against that object.
        if (navigation.m_26536_(step, 0.9)) routes.put(dog, new Route(navigation.m_26570_(), level, dog.actionRevision));
        return true;
    }

    /**
     * Stops navigation only when the route is still current on the dog's level and none of the
     * three entity checks holds.
     */
    static void cancel(companion dog) {
        if (dog == null) return;
        Route owned = routes.remove(dog);
        if (owned != null && owned.level() == dog.m_9236_()
                && dog.m_21573_().m_26570_() == owned.path()
                && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_()) {
            dog.m_21573_().m_26573_();
        }
    }

    private static boolean free(companion dog) {
        return dog != null && dog.m_6084_() && !dog.monster() && dog.scenePose() == 0
                && !dog.working() && dog.actionTicks == 0
                && (dog.activity() == activity.FOLLOW || dog.activity() == activity.IDLE)
                && !dog.m_21827_() && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_()
                && dog.m_5448_() == null && dog.f_20916_ == 0
                && !dog.m_6060_() && !dog.m_20077_()
                && !puppies.active(dog)
                && !refuge.active(dog);
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos)
                && level.m_143340_(pos)
                && level.m_6857_().m_61937_(pos);
    }

    /**
     * Checks only the nodes from the path's current index to its end.
     */
    private static boolean loaded(ServerLevel level, Path path) {
        for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
            if (!loaded(level, path.m_77375_(i).m_77288_())) return false;
        }
        return true;
    }
}
