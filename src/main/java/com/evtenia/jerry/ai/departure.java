/*
 * Drives a one-time story warning through a state tag kept inside the scene. Each call first fixes
 * an origin once the player comes within 16 blocks of the companion, then counts the ticks the
 * player spends 18 or more blocks from that origin. After TRAVEL_TICKS it tries once a second to
 * place a watching cat at a site ahead of the player. The cat is held facing the player for
 * VISIBLE_TICKS and then removed through clear. Done ends the warning for good, and a made pact
 * sets it at once.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// A one-time warning in story mode: once the player has wandered away from
// where they were near the companion, a cat appears ahead of them, stands
// still and watches them for a few seconds, then vanishes.
public final class departure {
    public static final String ACTOR = "DepartureCat";
    private static final String STATE = "DepartureWarning";
    static final int TRAVEL_TICKS = 200;   // ticks away from the origin before the cat may appear
    static final int VISIBLE_TICKS = 100;  // ticks the cat stays

    private departure() {}

    static void tick(ServerLevel level, ServerPlayer player, companion real,
                     CompoundTag scene, int phase) {
        // The state compound is put back right after it is read, so a new one is stored on first
        // use and later writes land in the scene.
        CompoundTag state = scene.m_128469_(STATE);
        scene.m_128365_(STATE, state);
        if (scene.m_128471_("Pact")) {
            // Once the pact is made, the warning is over for good.
            clear(level, scene);
            state.m_128379_("Done", true);
            return;
        }
        // Nothing happens before phase 1300, for a dead or spectating player, in another level, or
        // beyond 64 blocks from the companion; the counters just pause.
        if (state.m_128471_("Done") || phase < 1300 || !player.m_6084_() || player.m_5833_()
                || player.m_9236_() != level || player.m_20280_(real) > 64.0D * 64.0D) return;
        long now = level.m_46467_();
        // Count at most once per game tick.
        if (state.m_128441_("Sample") && state.m_128454_("Sample") == now) return;
        state.m_128356_("Sample", now);

        if (scene.m_128403_(ACTOR)) {
            // Visible counts calls while a cat is recorded, even if it is not loaded; when it
            // reaches VISIBLE_TICKS the cat is removed and the warning is done.
            int visible = state.m_128451_("Visible") + 1;
            state.m_128405_("Visible", visible);
            if (visible >= VISIBLE_TICKS) {
                clear(level, scene);
                state.m_128379_("Done", true);
            } else if (level.m_8791_(scene.m_128342_(ACTOR)) instanceof performer cat) {
                // Keep the cat still and facing the player.
                cat.m_21573_().m_26573_();
                cat.m_20256_(Vec3.f_82478_);
                face(cat, player);
            }
            return;
        }
        if (!state.m_128441_("Origin")) {
            // The origin is fixed the first time the player is within 16 blocks of the companion
            // and never moves after that.
            if (player.m_20280_(real) <= 16.0D * 16.0D)
                state.m_128356_("Origin", player.m_20183_().m_121878_());
            return;
        }
        // Travel only counts while the player is at least 18 blocks from
        // the origin; coming back starts it over.
        if (player.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(state.m_128454_("Origin")))) < 18.0D * 18.0D) {
            state.m_128405_("Travel", 0);
            return;
        }
        int travel = state.m_128451_("Travel") + 1;
        state.m_128405_("Travel", travel);
        // Spawning is tried at travel 200, 220, 240 and so on; the last try is at 600, and at 620
        // the warning gives up.
        if (travel < TRAVEL_TICKS || travel % 20 != 0) return;
        if (travel > TRAVEL_TICKS + 400) { state.m_128379_("Done", true); return; }
        // Once a second, try to find a spot ahead of the player.
        BlockPos site = site(level, player);
        if (site == null) return;
        performer cat = jerry.STORY_ACTOR.get().m_20615_(level);
        if (cat == null) return;
        cat.kind(performer.MUTANT_CAT);
        cat.m_21557_(true);   // it only stands and watches
        cat.m_7678_(site.m_123341_() + 0.5D, site.m_123342_(),
                site.m_123343_() + 0.5D, 0.0F, 0.0F);
        face(cat, player);
        // Stored in the cat's own persistent data, 40 ticks beyond its visible span.
        cat.getPersistentData().m_128356_("Expires", now + VISIBLE_TICKS + 40L);
        scene.m_128362_(ACTOR, cat.m_20148_());
        scene.m_128356_("DepartureCatPos", site.m_121878_());
        // UUID and site are stored before the cat is added; a failed add removes them, and the
        // next try comes 20 travel ticks later.
        if (!level.m_7967_(cat)) {
            scene.m_128473_(ACTOR);
            scene.m_128473_("DepartureCatPos");
        }
    }

    static boolean clear(ServerLevel level, CompoundTag scene) {
        // Returns false when no cat was recorded; otherwise it discards the cat if it is loaded,
        // forgets it and marks the warning done.
        if (!scene.m_128403_(ACTOR)) return false;
        if (level.m_8791_(scene.m_128342_(ACTOR)) instanceof performer cat) cat.m_146870_();
        scene.m_128473_(ACTOR);
        scene.m_128473_("DepartureCatPos");
        scene.m_128469_(STATE).m_128379_("Done", true);
        return true;
    }

    private static void face(performer cat, ServerPlayer player) {
        // atan2 of the negated x difference and the z difference gives the yaw that turns the cat
        // toward the player; body and head get the same angle.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(player.m_20185_() - cat.m_20185_()), player.m_20189_() - cat.m_20189_()));
        cat.m_146922_(yaw);
        cat.f_20883_ = yaw;
        cat.f_20885_ = yaw;
    }

    // A free spot 24 to 40 blocks ahead of the player: loaded, dry, on solid
    // ground, with room for the cat, no living entity in the way, and a clear
    // line of sight from the player's eyes.
    private static BlockPos site(ServerLevel level, ServerPlayer player) {
        // Horizontal part of the look direction; looking straight up or down leaves almost
        // nothing, so it falls back to +z.
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (forward.m_82556_() < 0.01D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        // Nearer ranges are tried first, and straight ahead before 25 and 50 degrees to each side,
        // giving 15 columns in all.
        for (int range : new int[]{24, 32, 40}) {
            for (int degrees : new int[]{0, 25, -25, 50, -50}) {
                Vec3 direction = forward.m_82524_((float) Math.toRadians(degrees));
                Vec3 point = player.m_20182_().m_82549_(direction.m_82490_(range));
                BlockPos groundXZ = BlockPos.m_274446_(point);
                // Each column is scanned from 8 above down to 8 below, and the first loaded,
                // fluid-free feet cell above a ground block with a sturdy top face that passes the
                // remaining tests wins.
                for (int dy = 8; dy >= -8; dy--) {
                    BlockPos feet = groundXZ.m_7918_(0, dy, 0);
                    BlockPos ground = feet.m_7495_();
                    if (!level.m_46805_(feet) || !level.m_6425_(feet).m_76178_()
                            || !level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) continue;
                    Vec3 center = Vec3.m_82539_(feet);
                    // A box 1.2 wide and 4.2 tall, standing on the feet cell, must lie inside the
                    // border and be free of collisions and living entities.
                    AABB footprint = new AABB(center.f_82479_ - 0.6D, center.f_82480_, center.f_82481_ - 0.6D,
                            center.f_82479_ + 0.6D, center.f_82480_ + 4.2D, center.f_82481_ + 0.6D);
                    if (!level.m_6857_().m_61935_(footprint)
                            || !level.m_45772_(footprint)
                            || !level.m_45976_(LivingEntity.class, footprint).isEmpty()) continue;
                    // A ray from the player's eyes to 2.5 blocks above the feet ignores fluids;
                    // any block it hits rejects the spot.
                    if (level.m_45547_(new ClipContext(player.m_146892_(),
                            center.m_82520_(0.0D, 2.5D, 0.0D),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) continue;
                    return feet;
                }
            }
        }
        return null;
    }
}
