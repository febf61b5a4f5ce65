/*
 * Draws the companion entity in one of two ways, chosen by monster(). Non-monster companions are
 * offset by the cradling, invocation, clasping and hoisting helpers and by scene poses 2 and 18.
 * Light is resampled where the model ends up, and they then go through GeoEntityRenderer with an
 * item layer that places food, bones, decoys and a pose-5 item on the jaw or rightelbow bone.
 * Monster companions skip the geo model and pick a choreography clip from scene pose, ritual,
 * cellar, confrontation and movement state, optionally adding a rim overlay. The watchfulFace
 * field carries per-bone state from renderRecursively into createVerticesOfQuad during a single
 * recursive draw.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.gestures;
import com.evtenia.jerry.ai.rummaging;
import com.evtenia.jerry.ai.strike;
import com.evtenia.jerry.ai.toy;
import com.evtenia.jerry.ai.uncovering;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.internal.animation.cache.object.GeoBone;
import com.evtenia.jerry.internal.animation.cache.object.GeoQuad;
import com.evtenia.jerry.internal.animation.renderer.GeoEntityRenderer;
import com.evtenia.jerry.internal.animation.renderer.layer.BlockAndItemGeoLayer;
import com.evtenia.jerry.jerry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class canine extends GeoEntityRenderer<companion> {
    /**
     * One shared instance, so renderStackForBone can recognise the chest-eating case by identity
     * (stack == chestFood) rather than by item type, which a real held stack of the same item
     * would also match.
     */
    private final ItemStack chestFood = new ItemStack(Items.f_42486_);
    /**
     * Non-null only while renderRecursively is drawing a head or jaw bone that qualifies;
     * createVerticesOfQuad reads it for every quad of that bone.
     */
    private stare watchfulFace;
    /**
     * Built lazily on the first decoy render and reused for every later frame.
     */
    private sculpture lureModel;

    public canine(EntityRendererProvider.Context context) {
        super(context, new anatomy());
        // Starting value only; m_7392_ rewrites f_114477_ every frame, to 0 in scene pose 2 and
        // back to 0.45 otherwise.
        this.f_114477_ = 0.45f;
        addRenderLayer(new BlockAndItemGeoLayer<companion>(this) {
            @Override protected ItemStack getStackForBone(GeoBone bone, companion dog) {
                // In scene pose 5 with item f_42678_ in the main hand, only the rightelbow bone
                // receives it and every other bone, the jaw included, gets the empty stack.
                if (dog.scenePose() == toy.UPRIGHT_POSE && dog.m_21205_().m_150930_(Items.f_42678_)) {
                    return bone.getName().equals("rightelbow") ? dog.m_21205_() : ItemStack.f_41583_;
                }
                // Outside that case only the jaw holds anything, chosen in order: a carried bone,
                // then the main-hand stack, then chest food while eatingInChest holds.
                if (!bone.getName().equals("jaw")) return ItemStack.f_41583_;
                if (dog.carriesBone()) return new ItemStack(Items.f_42500_);
                if (!dog.m_21205_().m_41619_()) return dog.m_21205_();
                return eatingInChest(dog, Minecraft.m_91087_().m_91296_()) ? chestFood : ItemStack.f_41583_;
            }

            @Override protected void renderStackForBone(PoseStack pose, GeoBone bone, ItemStack stack, companion dog, MultiBufferSource buffers, float partial, int light, int overlay) {
                // The decoy returns before super is called, so it is drawn only by sculpture, and
                // its transforms sit inside their own m_85836_/m_85849_ pair so they do not carry
                // into later rendering.
                if (stack.m_150930_(jerry.DOG_DECOY_ITEM.get())) {
                    if (lureModel == null) lureModel = new sculpture(Minecraft.m_91087_().m_167973_());
                    pose.m_85836_();
                    pose.m_85837_(-0.20d, 0.24d, -0.30d);
                    pose.m_252781_(Axis.f_252436_.m_252977_(90.0f));
                    pose.m_252781_(Axis.f_252403_.m_252977_(-80.0f));
                    pose.m_85837_(0.0d, -0.65d, 0.20d);
                    lureModel.render(pose, buffers, light);
                    pose.m_85849_();
                    return;
                }
                if (stack == chestFood) {
                    // Chew raises the food slightly with the rummaging animation; chew 0.5 gives a
                    // y offset of -0.10 + 0.006 = -0.094.
                    float chew = rummaging.at(dog.scenePoseFrame(partial)).chew();
                    pose.m_85837_(0.16d, -0.10d + chew * 0.012d, -0.22d);
                    pose.m_252781_(Axis.f_252529_.m_252977_(-55.0f));
                    pose.m_252781_(Axis.f_252403_.m_252977_(-12.0f));
                    pose.m_85841_(0.48f, 0.48f, 0.48f);
                } else if (dog.scenePose() == toy.UPRIGHT_POSE && stack.m_150930_(Items.f_42678_)) {
                    pose.m_85837_(-0.094d, -0.20d, 0.0d);
                    pose.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
                    pose.m_85841_(0.85f, 0.85f, 0.85f);
                } else if (stack.m_150930_(Items.f_42500_)) {
                    pose.m_85837_(0.0d, 0.01d, -0.26d);
                    pose.m_252781_(Axis.f_252403_.m_252977_(-45.0f));
                    pose.m_85841_(0.5f, 0.5f, 0.5f);
                } else {
                    pose.m_85837_(0.0d, -0.08d, -0.20d);
                    pose.m_85841_(0.55f, 0.55f, 0.55f);
                }
                // Whichever branch ran, its transforms are already applied to pose when the stack
                // is drawn here.
                super.renderStackForBone(pose, bone, stack, dog, buffers, partial, light, overlay);
            }
        });
    }

    /**
     * True only in scene pose 18 while the dog is visible, not carrying a bone, with both hands
     * empty and no passengers, and only for frames strictly between 20 and 120: frame 20.0 gives
     * false, 20.5 gives true.
     */
    private static boolean eatingInChest(companion dog, float partial) {
        if (dog.scenePose() != rummaging.POSE || dog.rummagingHidden() || dog.carriesBone()
                || !dog.m_21205_().m_41619_() || !dog.m_21206_().m_41619_()
                || !dog.m_20197_().isEmpty()) return false;
        float frame = dog.scenePoseFrame(partial);
        return frame > 20.0f && frame < 120.0f;
    }

    @Override public void renderRecursively(PoseStack pose, companion entity, GeoBone bone, RenderType type,
                                             MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
                                             float partial, int light, int overlay,
                                             float red, float green, float blue, float alpha) {
        // The previous value is restored in finally, so after a child bone's recursive call
        // returns, the parent bone's remaining quads see the parent's setting again, even if
        // rendering throws.
        stare previous = watchfulFace;
        // Recomputed for every bone, so children of head or jaw get null unless they are named
        // head or jaw themselves; re-render passes never get the extra layer.
        watchfulFace = !reRender && !entity.monster() && entity.expression() == companion.WATCHFUL_FACE && !entity.ordinaryFace()
                && (bone.getName().equals("head") || bone.getName().equals("jaw"))
                ? new stare(buffers, type, bone.getName().equals("jaw")) : null;
        try { super.renderRecursively(pose, entity, bone, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha); }
        finally { watchfulFace = previous; }
    }

    @Override public void createVerticesOfQuad(GeoQuad quad, Matrix4f pose, Vector3f normal,
                                                VertexConsumer vertices, int light, int overlay,
                                                float red, float green, float blue, float alpha) {
        super.createVerticesOfQuad(quad, pose, normal, vertices, light, overlay, red, green, blue, alpha);
        // Runs after the normal vertices, so each head or jaw quad is emitted a second time
        // through the stare buffers with the same matrix, normal, light and colour.
        if (watchfulFace != null) watchfulFace.render(quad, pose, normal, light, overlay, red, green, blue, alpha);
    }

    @Override public boolean m_5523_(companion entity, Frustum frustum, double x, double y, double z) {
        // Same hidden-while-rummaging test as in m_7392_, so a hidden companion is rejected here
        // before any frustum test.
        if (entity.scenePose() == rummaging.POSE && entity.rummagingHidden()) return false;
        return super.m_5523_(entity, frustum, x, y, z);
    }

    /**
     * Always false for every companion.
     */
    @Override public boolean m_6512_(companion entity) { return false; }

    @Override public void m_7392_(companion entity, float yaw, float partial, PoseStack pose,
                                   MultiBufferSource buffers, int light) {
        // Set before the early returns below, so the value is already updated even on frames where
        // nothing is drawn.
        f_114477_ = entity.scenePose() == 2 ? 0.0f : 0.45f;
        if (entity.scenePose() == rummaging.POSE && entity.rummagingHidden()) return;
        // When atmosphere.defer returns true, nothing is drawn this frame.
        if (atmosphere.defer(entity)) return;
        if (!entity.monster()) {
            // Only one of these offsets applies, in the order carry, capture, reveal, invoke;
            // scene pose 2 and 18 offsets add on top.
            cradling reveal = cradling.forEntity(entity, partial);
            invocation invoke = invocation.forEntity(entity, partial);
            clasping capture = clasping.forEntity(entity, partial);
            hoisting carry = hoisting.forEntity(entity, partial);
            pose.m_85836_();
            try {
                // Starts at half the entity's height and follows the same offsets later applied to
                // pose, so atmosphere.lightAt samples light where the model is actually drawn.
                Vec3 center = entity.m_20318_(partial).m_82520_(0.0d, entity.m_20206_() * 0.5d, 0.0d);
                if (carry != null) center = center.m_82549_(carry.translation());
                else if (capture != null) center = center.m_82549_(capture.translation());
                else if (reveal != null) center = center.m_82549_(reveal.translation());
                else if (invoke != null) center = center.m_82549_(invoke.translation());
                if (entity.scenePose() == 2) center = center.m_82549_(concealment.translation(entity, partial));
                if (entity.scenePose() == rummaging.POSE) center = center.m_82549_(rifling.translation(entity, partial));
                light = atmosphere.lightAt(entity.m_9236_(), center, light);
                // Same priority order as the center calculation above; the two chains must stay in
                // step or light and position drift apart.
                if (carry != null) pose.m_85837_(carry.translation().f_82479_, carry.translation().f_82480_, carry.translation().f_82481_);
                else if (capture != null) pose.m_85837_(capture.translation().f_82479_, capture.translation().f_82480_, capture.translation().f_82481_);
                else if (reveal != null) pose.m_85837_(reveal.translation().f_82479_, reveal.translation().f_82480_, reveal.translation().f_82481_);
                else if (invoke != null) pose.m_85837_(invoke.translation().f_82479_, invoke.translation().f_82480_, invoke.translation().f_82481_);
                if (entity.scenePose() == 2) {
                    Vec3 hidden = concealment.translation(entity, partial);
                    pose.m_85837_(hidden.f_82479_, hidden.f_82480_, hidden.f_82481_);
                }
                if (entity.scenePose() == rummaging.POSE) {
                    Vec3 thrown = rifling.translation(entity, partial);
                    pose.m_85837_(thrown.f_82479_, thrown.f_82480_, thrown.f_82481_);
                }
                // Visible nearby performers of kind 1 brighten the block light with proximity.
                for (performer decoy : entity.m_9236_().m_6443_(performer.class,
                        entity.m_20191_().m_82400_(12.0d), d -> d.kind() == performer.MUTANT_CAT)) {
                    if (!entity.m_142582_(decoy)) continue;
                    // Nearer visible performers give more light: distance 6 gives 14 - (int) 3.9 =
                    // 11; distance 12 gives 14 - 7 = 7. The clamp keeps the value within 0 to 14,
                    // since the inflated box reaches farther than 12 along its diagonals. Only
                    // raises the first light component via max; the second is kept.
                    int lured = Mth.m_14045_(14 - (int) (entity.m_20270_(decoy) * 0.65f), 0, 14);
                    light = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(light), lured),
                            LightTexture.m_109894_(light));
                }
                // Receives the light after both atmosphere.lightAt and the performer boost.
                super.m_7392_(entity, yaw, partial, pose, buffers, light);
                // Cues 1 and 2 draw the reaction icon, cue 3 a speaker icon 0.45 above the head;
                // other values draw nothing extra.
                int cue = cues.kind(entity);
                if (cue == 1 || cue == 2) renderReaction(entity, partial, pose, buffers);
                if (cue == 3) {
                    pose.m_85836_();
                    pose.m_85837_(0.0d, entity.m_20206_() + 0.45d, 0.0d);
                    // Orients the icon with f_114476_'s rotation, then turns it 180 degrees about
                    // Y.
                    pose.m_252781_(f_114476_.m_253208_());
                    pose.m_252781_(Axis.f_252436_.m_252977_(180.0f));
                    pose.m_85841_(0.60f, 0.60f, 0.60f);
                    icons.speaker(pose, buffers, cues.age(entity, partial));
                    pose.m_85849_();
                }
            } finally {
                // Matches the m_85836_ at the start of the try, so the stack stays balanced even
                // if rendering throws.
                pose.m_85849_();
            }
            // Non-monster companions end here; everything below draws the monster form without the
            // geo model.
            return;
        }
        pose.m_85836_();
        // Rotates by 180 minus the body yaw, interpolated between f_20884_ and f_20883_ at the
        // partial tick.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)));
        // Scene pose 32 plays only stalker_fall once and skips every other clip and overlay.
        if (entity.scenePose() == 32) {
            choreography.get("stalker_fall").renderOnce(pose,
                    buffers.m_6299_(RenderType.m_110458_(assets.texture("entity/stalker"))),
                    entity.scenePoseFrame(partial), light);
            pose.m_85849_();
            return;
        }
        boolean assaultHold = entity.isImpostor() && entity.scenePose() == climax.HOLDING;
        boolean assaultRelease = entity.isImpostor() && entity.scenePose() == climax.LOWERING;
        boolean threatening = entity.isImpostor() && gestures.trapPose(entity.scenePose());
        boolean busy = entity.isImpostor()
                && entity.m_20197_().stream().anyMatch(rider -> rider instanceof companion);
        // Ceremony counts as active only from ritualTick 60, outside the cellar sequence
        // (cellarTick < 0), and when no hold, release, carry or threat state applies.
        boolean ceremonyActive = !assaultHold && !assaultRelease && !busy && !threatening
                && entity.cellarTick() < 0 && entity.ritualTick() >= 60;
        boolean confrontation = entity.isImpostor() && entity.confrontationTick() >= 0
                && entity.scenePose() == 0 && entity.ritualTick() == 0 && entity.cellarTick() < 0
                && !busy && !entity.crawling();
        // -1 marks "no cat strike"; later code tests catFrame >= 0 and catFrame < 0 rather than
        // confrontation.
        float catFrame = confrontation ? strike.highFrame(entity.confrontationFrame(partial)) : -1.0f;
        float ceremonyFrame = entity.ritualFrame(partial);
        // Vertical bob of 0.18 ± 0.07 with a -4 degree tilt; from ritualTick 200, slowing = 1 -
        // recovery shrinks both, so slowing 0.5 gives a bob between 0.055 and 0.125.
        if ((entity.activity() == activity.UPRIGHT || ceremonyActive) && !assaultHold && !assaultRelease && !threatening) {
            float slowing = ceremonyActive && entity.ritualTick() >= 200 ? 1.0f - ceremony.recovery(ceremonyFrame) : 1.0f;
            float rhythm = ceremonyActive ? ceremonyFrame : entity.f_19797_ + partial;
            pose.m_85837_(0.0d, (0.18d + Math.sin(rhythm * 0.045d) * 0.07d) * slowing, 0.0d);
            pose.m_252781_(Axis.f_252529_.m_252977_(-4.0f * slowing));
        }
        // Threat poses are drawn entirely by renderFeint; this return pops the m_85836_ from the
        // start of the monster path first.
        if (threatening) {
            renderFeint(entity, partial, pose, buffers, light);
            pose.m_85849_();
            return;
        }

        // Below 0.025 the companion counts as standing still and idles.
        boolean moving = entity.f_267362_.m_267711_(partial) > 0.025f;
        float movementFrame = entity.f_267362_.m_267590_(partial) * 1.25f;
        // Used only to pick movementTime and the ceremony sample; the clip actually drawn is
        // chosen below.
        String movement = entity.crawling() ? "stalker_crawl"
                : entity.activity() == activity.ATTACK ? "stalker_attack"
                : moving ? (entity.m_20142_() ? "stalker_run" : "stalker_walk") : "stalker_idle";
        float movementTime = movement.equals("stalker_attack") ? entity.activityFrame(partial)
                : movement.equals("stalker_idle") ? entity.f_19797_ + partial : movementFrame;
        ceremony.Frame ceremonial = ceremonyActive && !movement.equals("stalker_attack")
                ? ceremony.sample(entity.ritualTick(), ceremonyFrame, movement, movementTime) : null;
        // Highest priority first: hold, release, carry, cat strike, ceremony clip, crawl, cellar
        // clip, attack, then movement.
        String clip = assaultHold ? "stalker_hold"
                : assaultRelease ? "stalker_release"
                : busy ? "stalker_carry"
                : catFrame >= 0.0f ? "stalker_cat_strike"
                : ceremonial != null ? ceremonial.clip()
                : entity.crawling() ? "stalker_crawl"
                : entity.cellarTick() >= 0 ? uncovering.clip(entity.cellarTick())
                : entity.activity() == activity.ATTACK ? "stalker_attack"
                : moving ? (entity.m_20142_() ? "stalker_run" : "stalker_walk") : "stalker_idle";
        // A scream replaces only the attack or movement clips; it never overrides a special state,
        // ceremony, crawl or cellar clip.
        if (entity.activity() == activity.SPEAK && !assaultHold && !assaultRelease && !busy && catFrame < 0.0f && ceremonial == null && entity.cellarTick() < 0 && !entity.crawling()) {
            clip = "stalker_scream";
        }
        boolean strike = clip.equals("stalker_attack");
        boolean catStrike = clip.equals("stalker_cat_strike");
        // Attack clips are turned -90 degrees about Y before drawing.
        if (strike) pose.m_252781_(Axis.f_252436_.m_252977_(-90.0f));
        // Locomotion clips advance with movement, everything else with age; the branches below
        // then override this per state.
        float action = clip.equals("stalker_crawl") || clip.equals("stalker_walk") || clip.equals("stalker_run")
                ? movementFrame : entity.f_19797_ + partial;
        if (assaultHold || assaultRelease) action = entity.ritualFrame(partial);
        else if (entity.cellarTick() >= 0) action = entity.cellarTick() + partial;
        else if (catStrike) action = catFrame;
        else if (strike) {
            // Within the first 64 confrontation ticks the attack repeats every 32 frames, so frame
            // 40.5 plays as 8.5.
            action = confrontation && entity.confrontationTick() < 64
                    ? entity.confrontationFrame(partial) % 32.0f
                    : entity.activityFrame(partial);
        } else if (ceremonial != null) {
            action = ceremonial.tick();
        }
        choreography actor = choreography.get(clip);
        // Normal light is used only when there is no ritual, no confrontation and no cellar glow
        // above 0.05; otherwise the body is drawn with light 0.
        int bodyLight = entity.ritualTick() <= 0 && !confrontation && !(uncovering.glow(entity.cellarTick()) > 0.05f)
                ? light : 0;
        com.mojang.blaze3d.vertex.VertexConsumer bodyVertices =
                buffers.m_6299_(RenderType.m_110458_(assets.texture("entity/stalker")));
        // Blending is attempted only when the ceremony is moving between two different clips.
        choreography blend = ceremonial != null && !ceremonial.clip().equals(ceremonial.nextClip())
                ? choreography.get(ceremonial.nextClip()) : null;
        // If renderLoopBlend returns false, or there is nothing to blend, one clip is drawn alone
        // instead.
        boolean rendered = blend != null && actor.renderLoopBlend(blend, pose, bodyVertices,
                ceremonial.tick(), ceremonial.nextTick(), ceremonial.blend(), 0, false, 0.0f, 0.0f);
        if (!rendered) {
            // Hold and release always use light 0 and play once; strikes also play once but use
            // bodyLight; all other clips loop.
            if (assaultHold || assaultRelease) actor.renderOnce(pose, bodyVertices, action, 0);
            else if (strike || catStrike) actor.renderOnce(pose, bodyVertices, action, bodyLight);
            else actor.render(pose, bodyVertices, action, bodyLight);
        }
        // Same glow conditions that zeroed bodyLight, so a dark body always comes with the rim
        // overlay.
        if (confrontation || entity.ritualTick() > 0 || uncovering.glow(entity.cellarTick()) > 0.05f) {
            // Red only before ritualTick 200 or while holding, and never in a confrontation or
            // release; ritualTick 150 gives red, 250 gives white unless assaultHold.
            String overlay = !confrontation && !assaultRelease && (assaultHold || entity.ritualTick() < 200)
                    ? "effect/ritual_red" : "effect/ritual_white";
            com.mojang.blaze3d.vertex.VertexConsumer rim =
                    buffers.m_6299_(RenderType.m_110446_(assets.texture(overlay)));
            // rendered is true only when blend and ceremonial were non-null, so both are safe to
            // use here; the rim blends with the same constant renderFeint uses for its full-bright
            // shell.
            if (rendered) actor.renderLoopBlend(blend, pose, rim, ceremonial.tick(), ceremonial.nextTick(),
                    ceremonial.blend(), 15728880, true, 0.0f, 0.0f);
            else if (assaultHold || assaultRelease || strike || catStrike) actor.renderRimOnce(pose, rim, action);
            else actor.renderRim(pose, rim, action);
        }
        pose.m_85849_();
    }

    /**
     * Overrides yaw in rising priority: scene pose 2 or 18 adjustments, then invocation, or in
     * scene pose 8 the yaw derived from a monster companion being ridden, and finally carry,
     * capture or reveal, which replace all of these.
     */
    @Override protected void applyRotations(companion entity, PoseStack pose, float age, float yaw, float partial) {
        cradling reveal = cradling.forEntity(entity, partial);
        invocation invoke = invocation.forEntity(entity, partial);
        clasping capture = clasping.forEntity(entity, partial);
        hoisting carry = hoisting.forEntity(entity, partial);
        if (entity.scenePose() == 2) yaw = concealment.yaw(entity, partial, yaw);
        if (entity.scenePose() == rummaging.POSE) yaw = rifling.yaw(entity, partial, yaw);
        if (invoke != null) yaw = invoke.yaw();
        else if (entity.scenePose() == climax.CAPTIVE && entity.m_20202_() instanceof companion captor && captor.monster()) {
            yaw = climax.carriedYaw(Mth.m_14189_(partial, captor.f_20884_, captor.f_20883_));
        }
        super.applyRotations(entity, pose, age, carry != null ? carry.yaw() : capture != null ? capture.yaw()
                : reveal == null ? yaw : reveal.yaw(), partial);
    }

    /**
     * Draws the reaction icon 0.52 above the head, turned 166 rather than 180 degrees about Y and
     * scaled to 0.55; cue() == 2 selects the icon variant.
     */
    private void renderReaction(companion entity, float partial, PoseStack pose, MultiBufferSource buffers) {
        pose.m_85836_();
        pose.m_85837_(0.0d, entity.m_20206_() + 0.52d, 0.0d);
        pose.m_252781_(f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(166.0f));
        pose.m_85841_(0.55f, 0.55f, 0.55f);
        icons.reaction(pose, buffers, entity.cue() == 2, cues.age(entity, partial));
        pose.m_85849_();
    }

    private void renderFeint(companion entity, float partial, PoseStack pose,
                             MultiBufferSource buffers, int light) {
        // When threatened, the rim turns red and the body gets light 0; otherwise the rim is white
        // and world light is kept.
        boolean threatened = atmosphere.threatenedFeint(entity);
        // Scene pose 19 takes its gesture from the confrontation sequence; every other threat pose
        // uses the feint sequence.
        gestures.FeintPose gesture = entity.scenePose() == gestures.CONFRONTATION
                ? gestures.confrontation(entity.scenePoseFrame(partial))
                : gestures.feint(entity.scenePoseFrame(partial));
        choreography source = choreography.get(gesture.clip());
        com.mojang.blaze3d.vertex.VertexConsumer body = buffers.m_6299_(
                RenderType.m_110458_(assets.texture("entity/stalker")));
        com.mojang.blaze3d.vertex.VertexConsumer rim = buffers.m_6299_(RenderType.m_110446_(assets.texture(
                threatened ? "effect/ritual_red" : "effect/ritual_white")));
        int localLight = threatened ? 0 : light;
        // Blends only when the gesture is moving to a different clip; if renderPoseBlend returns
        // false, control falls through to a single unblended clip.
        if (!gesture.clip().equals(gesture.nextClip())) {
            choreography target = choreography.get(gesture.nextClip());
            if (source.renderPoseBlend(target, pose, body, gesture.tick(), gesture.nextTick(),
                    gesture.blend(), localLight, false)) {
                // The emissive shell uses the same interpolation and remains full bright.
                source.renderPoseBlend(target, pose, rim, gesture.tick(), gesture.nextTick(),
                        gesture.blend(), 15728880, true);
                return;
            }
        }
        // Fallback: body and rim are drawn from one clip at the same tick, matching each other.
        source.renderOnce(pose, body, gesture.tick(), localLight);
        source.renderRimOnce(pose, rim, gesture.tick());
    }
}
