// Stand-in for the animation library's GeoEntity: an animatable entity whose clock is its tick count.
package com.evtenia.jerry.internal.animation.animatable;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }
}
