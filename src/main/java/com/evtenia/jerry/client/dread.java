/*
 * Adds client-side atmosphere, but only while the player is in domain.DIMENSION. It replaces the
 * fog colour with fixed values, one set for water and one for open air. About every 12 level ticks
 * it also spawns a single particle in an air block somewhere around the camera. Both handlers hold
 * no state of their own and read everything from the current camera and level each time they are
 * called.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.domain;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class dread {

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        // The camera's entity decides the dimension; with no entity, or an entity elsewhere, the
        // game's own colour is left unchanged.
        Entity actor = event.getCamera().m_90592_();
        if (actor == null
                || !actor.m_9236_().m_46472_().equals(
                        domain.DIMENSION
                )) {
            return;
        }
        // Water gets its own colour, and any other fog type except NONE keeps the game's colour.
        if (event.getCamera().m_167685_() == FogType.WATER) {
            event.setRed(.23F);
            event.setGreen(.008F);
            event.setBlue(.014F);
            return;
        }
        if (event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        event.setRed(.008F);
        event.setGreen(.006F);
        event.setBlue(.007F);
    }

    @SubscribeEvent
    public static void dust(TickEvent.ClientTickEvent event) {
        Minecraft game = Minecraft.m_91087_();
        // The modulo check lets at most one particle appear per 12 values of m_46467_.
        if (event.phase != TickEvent.Phase.END
                || game.f_91073_ == null
                || game.f_91074_ == null
                || game.m_91104_()
                || game.f_91073_.m_46467_() % 12L != 0L
                || !game.f_91073_.m_46472_().equals(
                        domain.DIMENSION
                )) {
            return;
        }
        RandomSource random = game.f_91073_.f_46441_;
        Vec3 center = game.f_91063_.m_109153_().m_90583_();
        // Each m_188500_ draw is scaled: x and z by 16 and shifted by -8, y by 3 plus 2. A draw of
        // 0.5 therefore leaves x at the camera's x.
        Vec3 at = center.m_82520_(
                random.m_188500_() * 16D - 8D,
                2D + random.m_188500_() * 3D,
                random.m_188500_() * 16D - 8D
        );
        BlockPos block = BlockPos.m_274446_(at);
        // Spawns only when the block at that point passes m_60795_, with motion values .004, -.025
        // and 0.
        if (game.f_91073_.m_8055_(block).m_60795_()) {
            game.f_91073_.m_7106_(
                    ParticleTypes.f_123790_,
                    at.f_82479_,
                    at.f_82480_,
                    at.f_82481_,
                    .004D,
                    -.025D,
                    0D
            );
        }
    }

}
