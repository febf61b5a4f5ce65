/*
 * Forge event handlers that shield players in domain.DIMENSION. Hits from anything but a pursuer
 * are cancelled, and pursuer damage is capped so health stays at LOWEST_HEALTH. Death is cancelled
 * with health refilled, and mobs in the dimension cannot target these players. Each tick clears
 * fire, fall distance and lost air, and returns anyone who falls below the domain.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.hound;
import com.evtenia.jerry.entity.performer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Protects players inside the domain: only pursuers can hurt them, and never below a minimum health. */
@Mod.EventBusSubscriber(modid = "jerry")
public final class sanctuary {
	static final float LOWEST_HEALTH = 2f;

	private sanctuary() {}

	private static boolean protects(Entity entity) {
		return entity instanceof Player && entity.m_9236_().m_46472_().equals(domain.DIMENSION);
	}

	/**
	 * Pursuers are performers of kind 2 and hounds of any style except 3.
	 */
	private static boolean pursuer(DamageSource source) {
		return source.m_7639_() instanceof performer fake && fake.kind() == performer.PICKLES
				|| source.m_7639_() instanceof hound dog && dog.style() != 3;
	}

	/**
	 * HIGHEST priority lets the cancellation happen before listeners at lower priority see the
	 * event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void attack(LivingAttackEvent event) {
		if (protects(event.getEntity()) && !pursuer(event.getSource())) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void damage(LivingDamageEvent event) {
		if (!protects(event.getEntity())) return;
		if (!pursuer(event.getSource())) {
			event.setCanceled(true);
			return;
		}
		// At 7 health room is 5, so a 9-point hit is cut to 5, leaving 2; at 2 or below every
		// pursuer hit is cancelled.
		float room = event.getEntity().m_21223_() - LOWEST_HEALTH;
		if (room <= 0f) event.setCanceled(true);
		else event.setAmount(Math.min(event.getAmount(), room));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void death(LivingDeathEvent event) {
		if (!protects(event.getEntity())) return;
		event.setCanceled(true);
		// Health is set to maximum so the player is not left at zero once the death is cancelled.
		event.getEntity().m_21153_(event.getEntity().m_21233_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void target(LivingChangeTargetEvent event) {
		// Only cancelled when the targeting mob is also in the domain dimension.
		if (protects(event.getNewTarget())
				&& event.getEntity().m_9236_().m_46472_().equals(domain.DIMENSION)) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && protects(player)) {
			player.m_20095_();
			player.f_19789_ = 0f;
			player.m_20301_(player.m_6062_());
			// More than three blocks below domain.MIN, the domain is rebuilt and the player is
			// placed at the centre of the ENTRY block, keeping yaw, with pitch 0 and no velocity.
			if (player.m_20186_() < domain.MIN.m_123342_() - 3) {
				domain.build(player.m_284548_());
				player.m_8127_();
				player.m_8999_(player.m_284548_(), domain.ENTRY.m_123341_() + .5,
						domain.ENTRY.m_123342_(), domain.ENTRY.m_123343_() + .5, player.m_146908_(), 0f);
				player.m_20256_(Vec3.f_82478_);
			}
		}
	}
}
