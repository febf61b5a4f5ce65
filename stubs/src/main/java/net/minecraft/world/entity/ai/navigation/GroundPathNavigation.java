// Stand-in for Minecraft's GroundPathNavigation: navigation for mobs that walk on the ground, for running the mod without the game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        f_26508_ = new WalkNodeEvaluator();
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, maxVisitedNodes);
    }

    @Override
    protected boolean m_7632_() {
        if (f_26494_.m_20096_() || f_26494_.m_20072_() || f_26494_.m_20159_()) {
            return true;
        }
        // A mob just placed has not moved yet; standing over a solid block counts as on the ground.
        BlockPos below = BlockPos.m_274561_(f_26494_.m_20185_(), f_26494_.m_20186_() - 0.01D, f_26494_.m_20189_());
        return !f_26495_.m_8055_(below).m_60812_(f_26495_, below).m_83281_();
    }

    public void m_26477_(boolean canOpenDoors) {
        f_26508_.m_77355_(canOpenDoors);
    }

    public void m_148214_(boolean canWalkOverFences) {
        f_26508_.m_255100_(canWalkOverFences);
    }
}
