/*
 * Makes one collision and interaction part of a ferry, offset along the ferry's heading. Each call
 * to follow() moves the part and resizes its box to match the ferry's current yaw. Clicks are
 * forwarded to the ferry, damage is ignored, and the part is never saved, so it keeps no state of
 * its own.
 */
package com.evtenia.jerry.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class hull extends PartEntity<ferry> {

    /**
     * Forward offset from the ferry's center before rotation by yaw.
     */
    private final double along;

    hull(ferry ferry, double along) {
        super(ferry);
        this.along = along;
        f_19794_ = true;
    }

    // Places the part along the ferry's heading and fits the box to the rotated hull footprint.
    void follow() {
        ferry ferry = getParent();
        double yaw = Math.toRadians(ferry.m_146908_());
        Vec3 offset = new Vec3(0.0D, -0.35D, along).m_82524_((float) -yaw);
        m_6034_(ferry.m_20185_() + offset.f_82479_, ferry.m_20186_() + offset.f_82480_, ferry.m_20189_() + offset.f_82481_);
        // Half-extents of the rotated 6.8 by 3.6 footprint: at yaw 0, x is 3.4 and z is 1.8; at 90
        // degrees they swap; at 45 degrees both are about 3.68.
        double x = Math.abs(Math.cos(yaw)) * 3.4D + Math.abs(Math.sin(yaw)) * 1.8D;
        double z = Math.abs(Math.sin(yaw)) * 3.4D + Math.abs(Math.cos(yaw)) * 1.8D;
        m_20011_(new AABB(m_20185_() - x, m_20186_(), m_20189_() - z, m_20185_() + x, m_20186_() + 4.0D, m_20189_() + z));
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20398_(6.8F, 4.0F);
    }

    @Override
    public boolean m_6087_() {
        // Clicks hit the part only while its ferry still exists.
        return !getParent().m_213877_();
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // Counts as the same entity as its ferry, so the two are treated as one.
        return entity == this || entity == getParent();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return getParent().m_6096_(player, hand);
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) {
        return m_6096_(player, hand);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    public boolean m_142391_() {
        return false;
    }
}
