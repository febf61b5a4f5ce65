// Stand-in for Minecraft's Marker: an invisible entity that only holds a place and data, for running the mod without the game.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Marker extends Entity {
    private CompoundTag data = new CompoundTag();

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    @Override
    public void m_8119_() {
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        data = tag.m_128469_("data");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("data", data.m_6426_());
    }
}
