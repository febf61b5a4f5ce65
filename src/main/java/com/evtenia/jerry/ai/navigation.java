package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class navigation extends GroundPathNavigation {
    private boolean adapting;

    public navigation(companion dog, Level level) {
        super(dog, level);
        m_26477_(true);
        m_148214_(true);
    }

    @Override
    public void m_7638_() {
        locomotion.tick((companion) f_26494_);
        if (f_26496_ != null && !f_26496_.m_77392_()) {
            // Open closed wooden doors on the next few nodes within reach.
            for (int index = f_26496_.m_77399_(); index < Math.min(f_26496_.m_77398_(), f_26496_.m_77399_() + 3); index++) {
                BlockPos position = f_26496_.m_77375_(index).m_77288_();
                if (f_26494_.m_20238_(Vec3.m_82539_(position)) > 4.0) {
                    continue;
                }
                for (BlockPos door : new BlockPos[] { position, position.m_7495_() }) {
                    BlockState state = f_26495_.m_8055_(door);
                    if (state.m_60734_() instanceof DoorBlock block
                            && DoorBlock.m_52745_(f_26495_, door) && !state.m_61143_(DoorBlock.f_52727_)) {
                        block.m_153165_(f_26494_, f_26495_, state, door, true);
                    }
                }
            }
        }
        super.m_7638_();
    }

    @Override
    protected void m_7636_() {
        if (f_26496_ != null && !f_26496_.m_77392_() && f_26494_.m_20142_()) {
            double stride = Math.max(0.75, f_26494_.m_20184_().m_165924_() + 0.35);
            BlockPos next = f_26496_.m_77400_();
            if (Math.abs(f_26494_.m_20185_() - (next.m_123341_() + 0.5)) <= stride
                    && Math.abs(f_26494_.m_20189_() - (next.m_123343_() + 0.5)) <= stride
                    && Math.abs(f_26494_.m_20186_() - next.m_123342_()) < 1.0
                    && f_26496_.m_77399_() + 1 < f_26496_.m_77398_()) {
                f_26496_.m_77374_();
            }
        }
        super.m_7636_();
    }

    public boolean runTo(BlockPos target, double speed) {
        float range = (float) Math.min(160.0, Math.max(48.0, Math.sqrt(f_26494_.m_20238_(Vec3.m_82512_(target))) + 16.0));
        m_26529_(4.0F);
        try {
            Path route = super.m_148222_(java.util.Set.of(target), 8, false, 1, range);
            return route != null && m_26536_(route, speed);
        } finally {
            m_26566_();
        }
    }

    @Override
    public boolean m_5624_(Entity target, double speed) {
        return super.m_5624_(target, speed);
    }

    @Override
    protected Path m_148222_(java.util.Set<BlockPos> targets, int margin, boolean offsetUp, int accuracy, float range) {
        boolean returningFromCellar = f_26494_ instanceof companion jerry
                && places.originalCellar(jerry) && jerry.hasHouse()
                && f_26494_.m_20238_(Vec3.m_82512_(places.CELLAR)) < 48.0 * 48.0
                && targets.stream().anyMatch(target -> jerry.house.bounds()
                .m_82400_(2.0).m_82390_(Vec3.m_82512_(target)));
        if (!returningFromCellar) {
            return fitPath(targets, margin, offsetUp, accuracy, range);
        }
        companion dog = (companion) f_26494_;
        BlockState door = f_26495_.m_8055_(dog.house.door());
        BlockPos entrance = door.m_61138_(DoorBlock.f_52726_)
                ? dog.house.door().m_121945_(door.m_61143_(DoorBlock.f_52726_))
                : dog.house.door();
        boolean outside = !dog.house.bounds().m_82390_(f_26494_.m_20182_());
        if (outside && f_26496_ != null && !f_26496_.m_77392_()
                && f_26496_.m_77406_().equals(entrance)) {
            return f_26496_;
        }
        m_26529_(2.0F);
        try {
            Path direct = super.m_148222_(targets, margin, offsetUp, accuracy, Math.max(range, 128.0F));
            if (!outside || direct != null && direct.m_77403_()) {
                return direct;
            }
            // From outside, fall back to walking up to the house entrance first.
            Path viaEntrance = super.m_148222_(java.util.Set.of(entrance), margin, offsetUp, 0, Math.max(range, 128.0F));
            return viaEntrance != null && viaEntrance.m_77403_() ? viaEntrance : direct;
        } finally {
            m_26566_();
        }
    }

    private Path fitPath(java.util.Set<BlockPos> targets, int margin, boolean offsetUp, int accuracy, float range) {
        Path direct = super.m_148222_(targets, margin, offsetUp, accuracy, range);
        companion dog = (companion) f_26494_;
        if (adapting || !locomotion.free(dog) || dog.crawling()
                || direct != null && direct.m_77403_()) {
            return direct;
        }
        // Retry with the low-clearance node checks enabled.
        adapting = true;
        Path previous = f_26496_;
        try {
            f_26496_ = null;
            Path low = super.m_148222_(targets, margin, offsetUp, accuracy, range);
            return low != null && low.m_77403_() ? low : direct;
        } finally {
            f_26496_ = previous;
            adapting = false;
        }
    }

    @Override
    protected PathFinder m_5532_(int limit) {
        f_26508_ = new WalkNodeEvaluator() {
            @Override
            public BlockPathTypes m_7209_(BlockGetter blocks, int x, int y, int z, Mob mob) {
                BlockPathTypes type = super.m_7209_(blocks, x, y, z, mob);
                if (!(mob instanceof companion dog) || !dog.crawling() && !adapting) {
                    return type;
                }
                if (type != BlockPathTypes.BLOCKED && type != BlockPathTypes.WALKABLE
                        && type != BlockPathTypes.DOOR_OPEN) {
                    return type;
                }
                BlockPathTypes feet = super.m_8086_(blocks, x, y, z);
                if (type == BlockPathTypes.BLOCKED && feet != BlockPathTypes.WALKABLE) {
                    return type;
                }
                double radius = mob.m_20205_() / 2.0;
                AABB clearance = new AABB(x + 0.5 - radius, y + 0.001, z + 0.5 - radius,
                        x + 0.5 + radius, y + (adapting
                        ? companion.monsterDimensions(true).f_20378_ : mob.m_20206_()), z + 0.5 + radius);
                boolean blocked = mob.m_9236_().m_186434_(mob, clearance).iterator().hasNext();
                return blocked ? BlockPathTypes.BLOCKED : type == BlockPathTypes.BLOCKED ? feet : type;
            }
        };
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, limit);
    }
}
