/*
 * Each server tick, drives up to two companions, skipping any that are dead or held by guardian.
 * For an impostor, or a companion that is not working and not sitting, it picks an owner from
 * living non-spectator players and follows that owner, crossing dimensions through BlockPosHelper.
 * It then either fights a target chosen through recent, hostile and a nearby mob scan, or walks
 * back to the owner. Timers for the monster form and for bites are stored as game-time longs in
 * the pet's persistent data, so they survive reloads.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.tom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

final class household {
	private household() {
	}

	static void tick(MinecraftServer server, companion real, companion fake) {
		for (companion pet : new companion[] { real, fake }) {
			if (pet == null || !pet.m_6084_() || guardian.holdsBody(pet))
				continue;
			CompoundTag tag = pet.getPersistentData();
			pet.voiceResponsive(!pet.isImpostor());
			// Companions never keep each other as attacker or target, so the two never fight.
			if (pet.m_21188_() instanceof companion)
				pet.m_6703_(null);
			if (pet.m_5448_() instanceof companion)
				pet.m_6710_(null);
			if (pet.isImpostor() && pet.m_5448_() == null)
				pet.expression(3);
			if (pet.isImpostor() || !pet.working()) {
				if (pet.m_21827_())
					continue;
				// Candidates come from every loaded level; with none online, the pet stops moving,
				// drops its target and leaves monster form.
				ArrayList<ServerPlayer> players = new ArrayList<>();
				for (ServerLevel level : server.m_129785_())
					for (ServerPlayer player : level.m_6907_())
						if (player.m_6084_() && !player.m_5833_())
							players.add(player);
				if (players.isEmpty()) {
					pet.m_21573_().m_26573_();
					pet.m_6710_(null);
					pet.monster(false);
					continue;
				}
				// The stored owner wins when online; otherwise a random online player from the
				// overworld random becomes the new owner, e.g. with 3 players any index 0 to 2.
				ServerPlayer owner = players.stream()
						.filter(player -> player.m_20148_().equals(pet.m_21805_()))
						.findFirst().orElse(null);
				if (owner == null) {
					owner = players.get(server.m_129783_().f_46441_.m_188503_(players.size()));
					pet.m_21828_(owner);
				}
				// In another dimension, following is handed to followAcross and combat is skipped
				// for this tick.
				if (owner.m_9236_() != pet.m_9236_()) {
					BlockPosHelper.followAcross(pet, owner);
					continue;
				}
				ServerLevel level = (ServerLevel) pet.m_9236_();
				long now = level.m_46467_();
				// Target priority: the mob that last hurt the owner, then the mob the owner last
				// hurt, each within 200 ticks; then the pet's current target if still hostile;
				// then the nearest hostile mob within 20 blocks that targets the pet or any
				// player.
				LivingEntity target = recent(owner.m_21188_(), owner.f_19797_ - owner.m_21213_(), pet);
				if (target == null)
					target = recent(owner.m_21214_(), owner.f_19797_ - owner.m_21215_(), pet);
				if (target == null && hostile(pet.m_5448_(), pet))
					target = pet.m_5448_();
				if (target == null)
					target = level.m_6443_(Mob.class, pet.m_20191_().m_82400_(20.0),
							mob -> hostile(mob, pet) && (mob.m_5448_() == pet || mob.m_5448_() instanceof Player))
							.stream().min(Comparator.comparingDouble(pet::m_20280_)).orElse(null);
				pet.scenePose(0);
				pet.m_21839_(false);
				pet.m_21837_(false);
				pet.m_21557_(false);
				pet.m_6710_(target);
				// Targets are engaged only within 48 blocks, compared squared (2304).
				if (target != null && pet.m_20280_(target) < 48.0 * 48.0) {
					if (pet.isImpostor()) pet.expression(4);
					// Monster form needs the cooldown passed and a collision-free box 1.3 wide and
					// 3.5 tall at the pet; it lasts 160 ticks and may return 400 ticks after it
					// began, e.g. start at 1000, end at 1160, next at 1400.
					if (pet.isImpostor() && !pet.monster() && now >= tag.m_128454_("NextFriendlyForm")
							&& level.m_45756_(pet, new AABB(pet.m_20185_() - 0.65, pet.m_20186_(),
									pet.m_20189_() - 0.65, pet.m_20185_() + 0.65,
									pet.m_20186_() + 3.5, pet.m_20189_() + 0.65))) {
						pet.monster(true);
						tag.m_128356_("FriendlyFormUntil", now + 160L);
						tag.m_128356_("NextFriendlyForm", now + 400L);
					}
					if (pet.monster() && now >= tag.m_128454_("FriendlyFormUntil"))
						pet.monster(false);
					pet.activity(activity.FOLLOW, 0);
					pet.m_21563_().m_24960_(target, 25.0F, 15.0F);
					// Pathing to the target is recomputed only every 5 ticks to limit path work.
					if (pet.f_19797_ % 5 == 0)
						pet.m_21573_().m_5624_(target, 1.6);
					// Reach and damage depend on the form: 3.1 blocks and 7 damage in monster
					// form, otherwise 1.8 and 3, with a 20-tick gap between bites.
					double reach = pet.monster() ? 3.1 : 1.8;
					if (pet.m_20280_(target) < reach * reach && pet.m_142582_(target)
							&& now >= tag.m_128454_("FriendlyBite")) {
						target.m_6469_(pet.m_269291_().m_269333_(pet), pet.monster() ? 7.0F : 3.0F);
						pet.m_6674_(InteractionHand.MAIN_HAND);
						tag.m_128356_("FriendlyBite", now + 20L);
					}
				} else {
					pet.m_6710_(null);
					pet.monster(false);
					pet.activity(activity.FOLLOW, 0);
					if (pet.isImpostor()) pet.expression(3);
					// Beyond 24 blocks the pet teleports every 40 ticks to a safe spot 2 blocks
					// east of the owner, with motion zeroed; beyond 3 blocks (9 squared) it paths
					// every 10 ticks; closer, it stops.
					if (pet.m_20280_(owner) > 24.0 * 24.0 && pet.f_19797_ % 40 == 0) {
						BlockPos safe = liberation.safeFeet(level, owner.m_20183_().m_122030_(2), pet);
						if (safe != null) {
							pet.m_146884_(Vec3.m_82539_(safe));
							pet.m_20256_(Vec3.f_82478_);
						}
					} else if (pet.m_20280_(owner) > 9.0) {
						if (pet.f_19797_ % 10 == 0)
							pet.m_21573_().m_5624_(owner, 1.15);
					} else
						pet.m_21573_().m_26573_();
				}
			}
		}
	}

	/**
	 * idle is ticks since the timestamp: tick count 500 and timestamp 350 give 150, accepted;
	 * negative values or 200 and above are rejected.
	 */
	private static LivingEntity recent(LivingEntity entity, int idle, companion pet) {
		return idle >= 0 && idle < 200 && hostile(entity, pet) ? entity : null;
	}

	/**
	 * Excludes null, dead, other-level and self entities, players, companions, tom, performer,
	 * tamed animals and anything the pet counts as allied.
	 */
	private static boolean hostile(LivingEntity entity, companion pet) {
		return entity != null && entity.m_6084_() && entity.m_9236_() == pet.m_9236_() && entity != pet
				&& !(entity instanceof Player) && !(entity instanceof companion)
				&& !(entity instanceof tom) && !(entity instanceof performer)
				&& !(entity instanceof TamableAnimal tame && tame.m_21824_())
				&& !pet.m_7307_(entity);
	}

private static final class BlockPosHelper {
	/**
	 * Runs only every 40 ticks and never while the pet rides something; the teleporter moves the
	 * pet with false so no portal placement runs, then sets it at the centre of the safe block
	 * with pitch 0.
	 */
	static void followAcross(companion pet, ServerPlayer owner) {
		if (pet.f_19797_ % 40 != 0 || pet.m_20159_())
			return;
		ServerLevel destination = owner.m_284548_();
		BlockPos safe = liberation.safeFeet(destination, owner.m_20183_().m_122030_(2), pet);
		if (safe == null)
			return;
		pet.changeDimension(destination, new ITeleporter() {
			@Override
			public Entity placeEntity(Entity entity, ServerLevel oldLevel,
					ServerLevel newLevel, float yaw, Function<Boolean, Entity> moveEntity) {
				Entity copy = moveEntity.apply(false);
				copy.m_7678_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, yaw, 0.0F);
				return copy;
			}
		});
	}
}
}
