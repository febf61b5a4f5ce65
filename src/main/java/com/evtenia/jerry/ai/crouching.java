/*
 * Keeps a player lowered in the swimming pose on request and while standing up would collide.
 * request turns a press into an expiry game time 40 ticks ahead. The server tick passes an
 * unexpired entry to apply as pressed. apply forces or releases the pose and records the players
 * it lowered in a per-side map, so it only undoes poses it set itself.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.jerry;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds a player in a lowered swimming pose while crouch is held or the space above stays blocked. */
@Mod.EventBusSubscriber(modid = "jerry")
public final class crouching {
    private static final Map<Player, Long> HELD = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Player, Boolean> LOWERED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Player, Boolean> CLIENT_LOWERED = new WeakHashMap<>();

    private crouching() {
    }

    public static void request(Player player, boolean pressed) {
        // A held key must be re-sent to stay pressed past 40 ticks; a release drops the entry at
        // once.
        if (pressed) HELD.put(player, player.m_9236_().m_46467_() + 40L);
        else HELD.remove(player);
    }

    public static boolean allowed(Player player) {
        MobEffectInstance vision = player.m_21124_(jerry.RITUAL_VISION.get());
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_() && !player.m_20159_()
                && !player.m_21255_()
                && !player.m_150110_().f_35935_ && !player.m_20072_() && !player.m_20077_()
                && (vision == null || vision.m_19564_() != 0);
    }

    public static void apply(Player player, boolean pressed) {
        // Client calls use CLIENT_LOWERED and server calls LOWERED, so each side tracks ownership
        // separately.
        Map<Player, Boolean> lowered = player.m_9236_().f_46443_ ? CLIENT_LOWERED : LOWERED;
        boolean owned = lowered.containsKey(player);
        // Another forced pose takes priority: tracking is dropped and that pose is left untouched.
        if (player.getForcedPose() != null && player.getForcedPose() != Pose.SWIMMING) {
            lowered.remove(player);
            return;
        }
        // Stay lowered while a crouching box would collide at the current position.
        boolean sustain = owned && player.m_9236_().m_186434_(player,
                player.m_6972_(Pose.CROUCHING).m_20393_(player.m_20182_()).m_82406_(1.0E-7D)).iterator().hasNext();
        if (allowed(player) && (pressed || sustain)) {
            lowered.put(player, true);
            player.m_6858_(false);
            player.setForcedPose(Pose.SWIMMING);
            player.m_20124_(Pose.SWIMMING);
        } else if (owned) {
            lowered.remove(player);
            if (player.getForcedPose() == Pose.SWIMMING) player.setForcedPose(null);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        Player player = event.player;
        // Example: a press at time 100 stores 140, so ticks from 100 to 139 pass pressed true and
        // 140 passes false unless refreshed.
        apply(player, HELD.getOrDefault(player, -1L) > player.m_9236_().m_46467_());
    }
}
