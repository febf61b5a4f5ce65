// Stand-in for Minecraft's NodeEvaluator: judges which blocks a path may use, for running the mod without the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public abstract class NodeEvaluator {
    protected BlockGetter f_77312_;
    protected Mob f_77313_;
    protected boolean f_77318_;
    protected boolean f_77319_;
    protected boolean f_255691_;

    /**
     * Only stores the level and mob here; Minecraft's prepare also clears its node cache and
     * records the mob's size.
     */
    public void m_6028_(BlockGetter level, Mob mob) {
        this.f_77312_ = level;
        this.f_77313_ = mob;
    }

    public void m_6802_() {
        f_77312_ = null;
        f_77313_ = null;
    }

    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob);

    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);

    public void m_77351_(boolean canPassDoors) {
        f_77318_ = canPassDoors;
    }

    public void m_77355_(boolean canOpenDoors) {
        f_77319_ = canOpenDoors;
    }

    public void m_255100_(boolean canWalkOverFences) {
        f_255691_ = canWalkOverFences;
    }
}
