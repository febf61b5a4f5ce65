// Stand-in for Minecraft's Abilities: a player's invulnerability, flying and instant building flags, for running the mod without the game.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/**
 * Unlike the game's abilities, no flying or walking speed is kept, so flySpeed and walkSpeed are
 * neither saved nor loaded.
 */
public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;

    public void m_35945_(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.m_128379_("invulnerable", f_35934_);
        abilities.m_128379_("flying", f_35935_);
        abilities.m_128379_("mayfly", f_35936_);
        abilities.m_128379_("instabuild", f_35937_);
        abilities.m_128379_("mayBuild", f_35938_);
        tag.m_128365_("abilities", abilities);
    }

    public void m_35950_(CompoundTag tag) {
        if (tag.m_128441_("abilities")) {
            CompoundTag abilities = tag.m_128469_("abilities");
            f_35934_ = abilities.m_128471_("invulnerable");
            f_35935_ = abilities.m_128471_("flying");
            f_35936_ = abilities.m_128471_("mayfly");
            f_35937_ = abilities.m_128471_("instabuild");
            f_35938_ = abilities.m_128471_("mayBuild");
        }
    }
}
