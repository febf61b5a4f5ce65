// Stand-in for Minecraft's PathNavigation: makes straight-line paths and walks a mob along them node by node through its move control, for running the mod without the game.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Reuses a path still heading to the same target, advances nodes as the mob reaches them, and
 * drops stalled paths.
 */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    protected int f_26498_;
    protected NodeEvaluator f_26508_;
    private final PathFinder pathFinder;
    private float maxVisitedNodesMultiplier = 1.0F;
    private BlockPos targetPos;
    private int reachRange;
    private int lastProgressTick;
    private Vec3 lastProgressPos = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
        this.pathFinder = m_5532_(Math.max(16, (int) (followRange() * 16.0F)));
    }

    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    // The mob's follow range.
    private float followRange() {
        return (float) f_26494_.m_21133_(Attributes.f_22277_);
    }

    public void m_26529_(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    public void m_26566_() {
        maxVisitedNodesMultiplier = 1.0F;
    }

    // ---- making paths ----

    public final Path m_26524_(double x, double y, double z, int accuracy) {
        return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    public Path m_7864_(BlockPos pos, int accuracy) {
        return m_148222_(Set.of(pos), 8, false, accuracy, followRange());
    }

    public Path m_148218_(BlockPos pos, int accuracy, int followRange) {
        return m_148222_(Set.of(pos), 8, false, accuracy, followRange);
    }

    public Path m_6570_(Entity entity, int accuracy) {
        return m_148222_(Set.of(entity.m_20183_()), 16, true, accuracy, followRange());
    }

    // A path from the mob to the nearest target, or the current one when it already leads there.
    protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        // Minecraft checks the level's lowest build height and searches a region grown by the
        // offset; this stub uses a fixed -64 and ignores both offset arguments.
        if (targets.isEmpty() || f_26494_.m_20186_() < -64.0D || !m_7632_()) {
            return null;
        }
        if (f_26496_ != null && !f_26496_.m_77392_() && targets.contains(targetPos)) {
            return f_26496_;
        }
        Path path = pathFinder.m_77427_(f_26495_, f_26494_, targets, followRange, accuracy, maxVisitedNodesMultiplier);
        if (path != null) {
            targetPos = path.m_77406_();
            reachRange = accuracy;
        }
        return path;
    }

    // ---- moving ----

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        Path path = m_6570_(entity, 1);
        return path != null && m_26536_(path, speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        if (!path.m_77385_(f_26496_)) {
            f_26496_ = path;
        }
        if (m_26571_()) {
            return false;
        }
        f_26497_ = speed;
        lastProgressTick = f_26498_;
        lastProgressPos = f_26494_.m_20182_();
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    public void m_26569_() {
        if (targetPos != null) {
            f_26496_ = null;
            // Minecraft rebuilds at most once per 20 ticks and delays other calls; this stub
            // rebuilds on every call.
            f_26496_ = m_7864_(targetPos, reachRange);
        }
    }

    protected boolean m_7632_() {
        return true;
    }

    // ---- ticking ----

    public void m_7638_() {
        f_26498_++;
        if (m_26571_()) {
            return;
        }
        m_7636_();
        if (!m_26571_()) {
            Vec3 next = f_26496_.m_77380_(f_26494_);
            f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, f_26497_);
        }
    }

    // Moves on to the next node once the mob is close to the current one; gives up when stuck.
    protected void m_7636_() {
        Vec3 pos = f_26494_.m_20182_();
        float reach = f_26494_.m_20205_() > 0.75F ? f_26494_.m_20205_() / 2.0F : 0.75F - f_26494_.m_20205_() / 2.0F;
        Vec3 node = f_26496_.m_77380_(f_26494_);
        if (Math.abs(pos.f_82479_ - node.f_82479_) < reach && Math.abs(pos.f_82481_ - node.f_82481_) < reach
                && Math.abs(pos.f_82480_ - node.f_82480_) < 1.0D) {
            f_26496_.m_77374_();
        }
        if (f_26498_ - lastProgressTick > 100) {
            // Minecraft scales this stuck distance with the mob's speed; here it is a fixed 1.5
            // blocks.
            if (pos.m_82557_(lastProgressPos) < 2.25D) {
                m_26573_();
            }
            lastProgressTick = f_26498_;
            lastProgressPos = pos;
        }
    }
}
