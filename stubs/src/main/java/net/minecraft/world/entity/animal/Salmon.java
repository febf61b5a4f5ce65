// Stand-in for Minecraft's Salmon: a fish that can come from a bucket, for running the mod without the game.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Salmon extends PathfinderMob {
    private boolean fromBucket;

    public Salmon(EntityType<? extends Salmon> type, Level level) {
        super(type, level);
    }

    public boolean m_27487_() {
        return fromBucket;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("FromBucket", fromBucket);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        fromBucket = tag.m_128471_("FromBucket");
    }
}
