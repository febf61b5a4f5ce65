/*
 * Draws every kind of performer. Kind 4, hidden and covered actors draw nothing, kind 3 draws
 * floating text, and kind 0 draws a shared cat model with a face layer. Kinds 1 and 2 pick a
 * choreography clip from the current clip name and choose a blend from the previous clip, the clip
 * age and the transition frame. Non-mutant actors then get a second rim pass that repeats the same
 * branch choice with a fixed light value. A single pose push and pop brackets every path that gets
 * past the early returns.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evtenia.jerry.ai.grasp;
import com.evtenia.jerry.ai.reach;
import com.evtenia.jerry.entity.performer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class cast extends EntityRenderer<performer> {
    /**
     * Ticks over which kind 2 blends out of the end of "rise" after switching to idle or threat;
     * at transition 4 the blend weight is 4/8 = 0.5.
     */
    public static final int PICKLES_STAND_TICKS = 8;
    /**
     * Ticks of the crossfade from idle, listen, threat or walk into "contained", and also the
     * divisor of that blend, so time 15 gives weight 0.5.
     */
    public static final int PICKLES_SIT_TICKS = 30;
    /**
     * Entry blend length used when entering strike, swipe, maul or offer from a clip in
     * ENTRY_FROM.
     */
    static final float ENTRY_TICKS = 5.0F;
    /**
     * Longer entry blend length, used only when the new clip is "loom".
     */
    static final float LOOM_TICKS = 14.0F;
    /**
     * Previous clips from which an entry blend is allowed; staying on the same clip is excluded
     * separately in the entering test.
     */
    private static final Set<String> ENTRY_FROM = Set.of("idle", "threat", "swipe", "maul", "loom");
    /**
     * One model instance is shared by every kind 0 draw, and its two setup calls run before each
     * draw, so no state carries over between actors.
     */
    private final watcher cat = new watcher();

    public cast(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.3F;
    }

    @Override
    public ResourceLocation m_5478_(performer actor) {
        // Kind 2 maps to pickles and kind 0 to watcher_cat; every other kind, including 1, 3 and
        // 4, maps to mutant_cat.
        return assets.texture("entity/" + (actor.kind() == performer.PICKLES ? "pickles" : actor.kind() == performer.CAT ? "watcher_cat" : "mutant_cat"));
    }

    @Override
    public void m_7392_(performer actor, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Set on every call before any early return: 0 for kinds 3 and above, 0.85 for kind 1, 0.3
        // otherwise.
        this.f_114477_ = actor.kind() >= performer.WRITING ? 0.0F : actor.kind() == performer.MUTANT_CAT ? 0.85F : 0.3F;
        // These checks run before the pose push, so returning here leaves the stack balanced.
        if (actor.kind() == performer.CAMERA || actor.m_20145_() || sendoff.covers(actor)) {
            return;
        }
        if (atmosphere.defer(actor)) return;
        // Pickles takes the room lighting sampled just above her position.
        if (actor.kind() == performer.PICKLES && (actor.clip().equals("contained")
                || actor.arrivalLight(partial) > 0.0F)) {
            // The sample point is the interpolated position raised by 0.9, and the light already
            // passed in goes along as the last argument.
            Vec3 cameraSourceEye = actor.m_20318_(partial).m_82520_(0.0, 0.9, 0.0);
            light = atmosphere.lightAt(actor.m_9236_(), cameraSourceEye, light);
        }
        // Every branch below falls through to the matching pop at the end; none of them returns
        // early.
        pose.m_85836_();
        if (actor.kind() == performer.WRITING) {
            // Flat text lines floating in the world, one per '|'-separated part.
            pose.m_252781_(Axis.f_252436_.m_252977_(actor.m_146908_()));
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            pose.m_85841_(0.015F, 0.015F, 0.015F);
            Font font = Minecraft.m_91087_().f_91062_;
            int line = 0;
            // Each part sits 12 font units below the last and is centred by shifting left half its
            // width; clip "red" picks the first colour, any other clip the second, and the fixed
            // light 15728880 replaces the entity's light.
            for (String text : actor.words().split("\\|")) {
                font.m_271703_(text, -font.m_92895_(text) / 2.0F, (line++) * 12,
                        actor.clip().equals("red") ? 0xff8b1717 : 0xff181414,
                        false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
            }
        } else if (actor.kind() == performer.CAT) {
            // The body yaw is interpolated from f_20884_ to f_20883_ by partial and subtracted
            // from 180.
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partial, actor.f_20884_, actor.f_20883_)));
            // Negative X and Y scale mirror the model while shrinking it to 0.8.
            pose.m_85841_(-0.8F, -0.8F, 0.8F);
            // Lower the model onto the entity's feet.
            pose.m_85837_(0.0, -1.5, 0.0);
            this.cat.f_102610_ = false;
            // Walk animation and head rotation come from the entity's own state.
            this.cat.m_6839_(actor, actor.f_267362_.m_267590_(partial), actor.f_267362_.m_267711_(partial),
                    partial);
            // The fifth argument is the interpolated head yaw minus the body yaw, passed through
            // Mth.m_14177_, and the sixth is m_146909_.
            this.cat.m_6973_(actor, actor.f_267362_.m_267590_(partial), actor.f_267362_.m_267711_(partial), actor.f_19797_ + partial,
                    Mth.m_14177_(Mth.m_14189_(partial, actor.f_20886_, actor.f_20885_)
                            - Mth.m_14189_(partial, actor.f_20884_, actor.f_20883_)),
                    actor.m_146909_());
            // The body always uses the fixed jellie texture from the minecraft namespace, with
            // neutral overlay and white colour.
            this.cat.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(
                    new ResourceLocation("minecraft", "textures/entity/cat/jellie.png"))),
                    light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            // The face is drawn on top with the entity's own texture.
            cat.renderFace(pose, buffers.m_6299_(RenderType.m_110458_(m_5478_(actor))), light);
        } else {
            boolean mutant = actor.kind() == performer.MUTANT_CAT;
            boolean climbing = actor.kind() == performer.PICKLES && actor.clip().equals("climb");
            // A feint or domain shadow zeroes the body light here, and it later switches the rim
            // texture to the red one.
            boolean feint = atmosphere.activeFeint(actor) || atmosphere.domainShadow(actor);
            if (feint) light = 0;
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partial, actor.f_20884_, actor.f_20883_)));
            if (mutant) pose.m_85841_(1.2F, 1.2F, 1.2F);
            boolean releasing = mutant && actor.clip().equals("release");
            boolean seatedCat = mutant && (actor.clip().equals("seated") || actor.clip().equals("seated_block"));
            boolean rising = actor.kind() == performer.PICKLES
                    && (actor.clip().equals("rise") || actor.clip().equals("summon"));
            boolean claiming = actor.kind() == performer.PICKLES
                    && (actor.clip().equals("claim") || actor.clip().equals("domain_grip"));
            // Climbing reads climbFrame; otherwise time is the clip age plus partial, with partial
            // dropped while still() is true so the pose holds between ticks.
            float time = climbing ? actor.climbFrame(partial)
                    : actor.clipAge() + (actor.still() ? 0.0F : partial);
            // domainReach covers only the first 8 ticks of domain_grip, and domainReturn covers
            // the first 8 transition ticks after leaving it.
            boolean domainReach = actor.kind() == performer.PICKLES && actor.clip().equals("domain_grip")
                    && time < 8.0F;
            // True only for the first 30 ticks of "contained" when the previous clip was idle,
            // listen, threat or walk.
            boolean settling = actor.kind() == performer.PICKLES && actor.clip().equals("contained")
                    && time < PICKLES_SIT_TICKS && Set.of("idle", "listen", "threat", "walk")
                    .contains(actor.previousClip());
            // All between-clip blends divide this frame by their length, so transition 3 over the
            // 6-tick guard blend gives 0.5.
            float transition = actor.clipTransitionFrame(partial);
            boolean caging = actor.kind() == performer.PICKLES && actor.clip().equals("contained")
                    && actor.previousClip().equals("summon") && transition < 12.0F;
            boolean waiting = actor.clip().equals("idle") || actor.clip().equals("threat");
            boolean domainReturn = actor.kind() == performer.PICKLES && waiting
                    && actor.previousClip().equals("domain_grip") && transition < 8.0F;
            boolean standing = actor.kind() == performer.PICKLES && waiting
                    && actor.previousClip().equals("rise") && transition < PICKLES_STAND_TICKS;
            boolean striking = actor.kind() == performer.PICKLES
                    && (actor.clip().equals("strike") || actor.clip().equals("swipe"));
            boolean looming = actor.kind() == performer.PICKLES && actor.clip().equals("loom");
            float entry = looming ? LOOM_TICKS : ENTRY_TICKS;
            // For example, going from idle to strike at transition 2 gives blend 2/5 = 0.4, while
            // going from idle to loom takes 14 ticks; going from strike to strike never enters.
            boolean entering = actor.kind() == performer.PICKLES && transition < entry && (striking || looming
                    || actor.clip().equals("maul") || actor.clip().equals("offer"))
                    && ENTRY_FROM.contains(actor.previousClip())
                    && !actor.previousClip().equals(actor.clip());
            // Chooses the choreography name: kind 2 gets the pickles_ prefix and others cat_,
            // "release" plays inspect, both seated clips play "seated", and "unravel" plays
            // "contained", so a mutant in seated_block uses cat_seated.
            String clip = (actor.kind() == performer.PICKLES ? "pickles_" : "cat_") + (releasing ? "inspect"
                    : seatedCat ? "seated"
                    : actor.clip().equals("unravel") ? "contained" : actor.clip());
            choreography mesh = choreography.get(clip);
            if (actor.kind() == performer.PICKLES && actor.clip().equals("listen")) {
                // Only kind 2 in "listen" is shifted vertically, by the clip's own ground offset
                // at the current time.
                pose.m_252880_(0.0F, mesh.groundOffset(time), 0.0F);
            }
            // The shadow wrapper goes on before the mutant capture, so capture receives the
            // already darkened consumer.
            VertexConsumer buffer = buffers.m_6299_(mutant
                    ? lighting.body(m_5478_(actor)) : RenderType.m_110458_(m_5478_(actor)));
            if (atmosphere.domainShadow(actor)) buffer = new ShadowBody(buffer);
            if (mutant) buffer = environs.captureBody(actor, buffer, m_5478_(actor));
            // The first matching case wins; "unravel" ignores the entity light and uses 15728880
            // with golden.writhing as an adjustment.
            if (actor.clip().equals("unravel")) {
                mesh.render(pose, buffer, time, 15728880, golden.writhing(time));
            } else if (omen.active(actor)) {
                omen.body(actor, partial, pose, buffer, light, false);
            } else if (domainReach || domainReturn) {
                // Blend between the previous clip and the grip over eight ticks in either direction.
                choreography before = choreography.get("pickles_" + actor.previousClip());
                float blend = (domainReach ? time : transition) / 8.0F;
                // If the blend call returns false, the grip clip plays once on its own.
                if (!before.renderLoopBlend(mesh, pose, buffer, actor.previousClipAge(), time,
                        blend, light, false, 0.0F, 0.0F)) {
                    mesh.renderOnce(pose, buffer, time, light);
                }
            } else if (caging) {
                // Begin at the summon pose, then blend into the contained pose.
                choreography before = choreography.get("pickles_summon");
                // The summon pose blends into contained over 12 transition ticks and falls back to
                // looping contained when the blend reports false.
                if (!before.renderPoseBlend(mesh, pose, buffer, actor.previousClipAge(), time,
                        transition / 12.0F, light, false)) mesh.render(pose, buffer, time, light);
            } else if (settling) {
                // Crossfade from the previous clip, keeping its ground offset.
                choreography before = choreography.get("pickles_" + actor.previousClip());
                float beforeTime = actor.previousClipAge();
                // The previous clip keeps its own ground offset at its own age, so the body does
                // not jump vertically at the start of the crossfade.
                if (!before.renderLoopBlend(mesh, pose, buffer, beforeTime, time,
                        time / PICKLES_SIT_TICKS, light, false,
                        before.groundOffset(beforeTime), 0.0F)) {
                    mesh.render(pose, buffer, time, light);
                }
            } else if (releasing) {
                // The inspect clip blends its end into cat_idle over 12 ticks of time, and when
                // that fails it holds the last frame.
                if (!mesh.renderEndBlend(choreography.get("cat_idle"), pose, buffer, time,
                        time / 12.0F, light)) mesh.renderOnce(pose, buffer, mesh.lastFrameTick(), light);
            } else if (standing) {
                // The end of pickles_rise blends into the new idle or threat clip over 8
                // transition ticks.
                if (!choreography.get("pickles_rise")
                        .renderEndBlend(mesh, pose, buffer, time, transition / 8.0F, light)) {
                    mesh.render(pose, buffer, time, light);
                }
            } else if (seatedCat) {
                // Only plain "seated" can rise toward cat_idle; seated_block always takes the
                // mouth and flinch path.
                float rise = actor.clip().equals("seated") ? sitting.rise(time) : 0.0F;
                if (rise > 0.0F) {
                    if (!mesh.renderLoopBlend(choreography.get("cat_idle"), pose, buffer, time,
                            0.0F, rise, light, false, 0.0F, 0.0F)) mesh.render(pose, buffer, time, light);
                } else {
                    vertices mouthPose = mouth.pose(clip, time, true, mouth.opening(actor.speech(),
                            actor.speechAge() + partial));
                    // The mouth pose and the cage-water flinch are merged into one per-vertex
                    // adjustment for the seated loop.
                    vertices flinch = sitting.flinch(actor.cageWaterFrame(partial), time);
                    mesh.render(pose, buffer, time, light, vertices.combine(mouthPose, flinch));
                }
            } else if (mutant) {
                // These mutant clips play once, and the mouth pose is asked to loop only for the
                // other clips.
                boolean once = Set.of("inspect", "warn", "recoil", "block", "withdraw").contains(actor.clip());
                // Walking away from either seated clip blends out of cat_seated over 8 transition
                // ticks.
                boolean leavingSeat = transition < 8.0F && actor.clip().equals("walk")
                        && Set.of("seated", "seated_block").contains(actor.previousClip());
                // Blend between guard and idle, and into withdraw, instead of cutting between clips.
                boolean combatTransition = transition < 6.0F && (actor.clip().equals("block")
                        && actor.previousClip().equals("idle")
                        || actor.clip().equals("idle") && actor.previousClip().equals("block")
                        || actor.clip().equals("withdraw")
                        && Set.of("idle", "walk").contains(actor.previousClip()));
                // before stays null unless one of the two flags holds, and the short-circuit tests
                // below read it only in that case.
                choreography before = leavingSeat ? choreography.get("cat_seated")
                        : combatTransition ? choreography.get("cat_" + actor.previousClip()) : null;
                vertices mouthPose = mouth.pose(clip, time, !once, mouth.opening(actor.speech(),
                        actor.speechAge() + partial));
                // While inspecting, the arm reaches and the head turns toward the focus.
                boolean inspecting = actor.clip().equals("inspect");
                vertices adjustment = vertices.combine(mouthPose,
                        inspecting ? vertices.combine(inspectionArm(time),
                        inspectionHead(actor, partial)) : null);
                // A successful blend draws the whole body, so these branches are empty; the mouth
                // and inspection adjustment then goes unused for that frame.
                if (leavingSeat && before.renderLoopBlend(mesh, pose, buffer,
                        actor.previousClipAge(), time, transition / 8.0F, light, false, 0.0F, 0.0F)) {
                } else if (combatTransition && before.renderPoseBlend(mesh, pose, buffer,
                        actor.previousClipAge(), time, transition / 6.0F, light, false)) {
                } else if (once) {
                    mesh.renderOnce(pose, buffer, time, light, adjustment);
                } else {
                    mesh.render(pose, buffer, time, light, adjustment);
                }
            } else if (entering) {
                choreography before = choreography.get("pickles_" + actor.previousClip());
                // The last argument is false only for strike and swipe; if the entry blend fails,
                // those play once and the other clips loop.
                if (!before.renderEntryBlend(mesh, pose, buffer, actor.previousClipAge(), time,
                        transition / entry, light, false, !striking)) {
                    if (striking) mesh.renderOnce(pose, buffer, time, light);
                    else mesh.render(pose, buffer, time, light);
                }
            } else if (striking) {
                mesh.renderOnce(pose, buffer, time, light);
            } else if (rising || claiming) {
                // Rise, summon, claim and domain_grip take the raw clip age plus partial, ignoring
                // still() and climbFrame.
                mesh.renderOnce(pose, buffer, actor.clipAge() + partial, light);
            } else {
                mesh.render(pose, buffer, time, light);
            }
            // Pairs with the captureBody wrap made before the body draw.
            if (mutant) environs.finishBody(actor);
            // The rim pass repeats the body's branch choice with light 15728880 and the rim flag
            // true; mutants and "unravel" skip it, and here "standing" is checked after rising and
            // claiming rather than before.
            if (!mutant && !actor.clip().equals("unravel")) {
                VertexConsumer rim = buffers.m_6299_(RenderType.m_110446_(
                        assets.texture(feint ? "effect/ritual_red" : "effect/ritual_white")));
                if (omen.active(actor)) {
                    omen.body(actor, partial, pose, rim, 15728880, true);
                } else if (domainReach || domainReturn) {
                    choreography before = choreography.get("pickles_" + actor.previousClip());
                    float blend = (domainReach ? time : transition) / 8.0F;
                    if (!before.renderLoopBlend(mesh, pose, rim, actor.previousClipAge(), time,
                            blend, 15728880, true, 0.0F, 0.0F)) {
                        mesh.renderRimOnce(pose, rim, time);
                    }
                } else if (caging) {
                    choreography before = choreography.get("pickles_summon");
                    if (!before.renderPoseBlend(mesh, pose, rim, actor.previousClipAge(), time,
                            transition / 12.0F, 15728880, true)) mesh.renderRim(pose, rim, time);
                } else if (settling) {
                    choreography before = choreography.get("pickles_" + actor.previousClip());
                    float beforeTime = actor.previousClipAge();
                    if (!before.renderLoopBlend(mesh, pose, rim, beforeTime, time,
                            time / PICKLES_SIT_TICKS, 15728880, true,
                            before.groundOffset(beforeTime), 0.0F)) {
                        mesh.renderRim(pose, rim, time);
                    }
                } else if (entering) {
                    choreography before = choreography.get("pickles_" + actor.previousClip());
                    if (!before.renderEntryBlend(mesh, pose, rim, actor.previousClipAge(),
                            time, transition / entry, 15728880, true, !striking)) {
                        if (striking) mesh.renderRimOnce(pose, rim, time);
                        else mesh.renderRim(pose, rim, time);
                    }
                } else if (striking) {
                    mesh.renderRimOnce(pose, rim, time);
                } else if (rising || claiming) {
                    mesh.renderRimOnce(pose, rim, actor.clipAge() + partial);
                } else if (standing) {
                    if (!choreography.get("pickles_rise")
                            .renderEndBlendRim(mesh, pose, rim, time, transition / 8.0F)) {
                        mesh.renderRim(pose, rim, time);
                    }
                } else {
                    mesh.renderRim(pose, rim, time);
                }
                // The held form is drawn last, only on the non-mutant rim path, and only while an
                // omen is active.
                if (omen.active(actor)) omen.heldForm(actor, partial, pose, buffers, light);
            }
        }
        pose.m_85849_();
    }

    @Override
    protected boolean m_6512_(performer actor) {
        return false;
    }

    /**
     * Forwards every vertex call unchanged except colour, where red, green and blue are
     * integer-divided by 24 and alpha is kept, so 240 becomes 10; chained calls return the wrapper
     * so later calls keep passing through it.
     */
    private record ShadowBody(VertexConsumer delegate) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(r / 24, g / 24, b / 24, a);
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override public void m_5752_() {
            delegate.m_5752_();
        }

        @Override public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r / 24, g / 24, b / 24, a);
        }

        @Override public void m_141991_() {
            delegate.m_141991_();
        }
    }

    // Swings the arm vertices toward the grasp palm position, weighted per vertex.
    private static vertices inspectionArm(float time) {
        // A null swing yields a null adjustment.
        reach.Swing swing = reach.at(time, grasp.palm(time));
        if (swing == null) return null;
        // Vertices with zero weight are left untouched; the others move toward the palm by their
        // weight through their own hand index.
        return (index, vertex) -> {
            float weight = reach.weight(index);
            if (weight > 0.0F) swing.apply(vertex, weight, reach.hand(index));
        };
    }

    // Turns the head toward the living inspection focus, with the offset rotated into model space.
    private static snarling.Adjustment inspectionHead(performer actor, float partial) {
        // Returns null when the focus id resolves to nothing, to a non-living entity, or to an
        // entity for which m_6084_ is false.
        if (!(actor.m_9236_().m_6815_(actor.inspectionFocus()) instanceof LivingEntity target)
                || !target.m_6084_()) return null;
        // The offset from the actor to the target is scaled by 10/12, so 12 blocks become 10 model
        // units.
        Vec3 relative = target.m_20299_(partial).m_82546_(actor.m_20318_(partial))
                .m_82490_(10.0F / 12.0F);
        double angle = Math.toRadians(180.0F - Mth.m_14189_(partial, actor.f_20884_, actor.f_20883_));
        double c = Math.cos(angle), s = Math.sin(angle);
        // The offset is rotated by the body's render yaw, giving x' = c·x − s·z and z' = s·x +
        // c·z, while y passes through unchanged.
        return snarling.toward(actor.clipAge() + partial,
                c * relative.f_82479_ - s * relative.f_82481_, relative.f_82480_,
                s * relative.f_82479_ + c * relative.f_82481_);
    }
}
