/*
 * Takes over rendering of a young wolf while a nearby companion is in a puppy interaction aimed at
 * it. On each living render pre-event, the wolf is checked, a matching companion is looked up
 * within two blocks, and the petting curve is sampled at that companion's interaction time to get
 * an uprightness value. A value above zero cancels the vanilla render, and the shared CarryModel
 * is posed by blending from lying toward upright by that value. It then draws fur, a dye-tinted
 * collar, and a further fur pass when the client's m_91314_ check holds.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenia.jerry.ai.petting;
import com.evtenia.jerry.entity.companion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Replaces a puppy's renderer while a companion is holding it. */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class cradle {
  private cradle() {}
  private static final ResourceLocation FUR = new ResourceLocation("textures/entity/wolf/wolf_tame.png");
  private static final ResourceLocation COLLAR = new ResourceLocation("textures/entity/wolf/wolf_collar.png");
  /**
   * One model instance is baked from the wolf layer definition and shared by every carried puppy,
   * so it is fully re-posed before each draw.
   */
  private static final CarryModel MODEL = new CarryModel(WolfModel.m_171088_().m_171564_());

  @SubscribeEvent
  public static void render(RenderLivingEvent.Pre<?, ?> event) {
    // Only young, living wolves that pass the other state checks are considered. Any other entity
    // keeps its normal render.
    if (!(event.getEntity() instanceof Wolf wolf) || !wolf.m_6162_() || !wolf.m_6084_() || wolf.m_20145_() || wolf.m_20159_()) return;
    // The wolf's box is grown by 2 blocks. If several companions target this wolf, whichever the
    // query returns first is used.
    companion holder = wolf.m_9236_().m_6443_(companion.class, wolf.m_20191_().m_82400_(2.0D),
        c -> c.m_6084_() && !c.monster() && c.puppyInteractionTick() >= 0 && c.puppyInteractionTarget() == wolf.m_19879_())
        .stream().findFirst().orElse(null);
    if (holder == null) return;
    // Adding the partial tick lets the pose move smoothly between ticks.
    float elapsed = holder.puppyInteractionTick() + event.getPartialTick();
    float p = petting.sample(elapsed).upright();
    // Near zero uprightness the vanilla renderer is left to draw the wolf, so the handover shows
    // no visible jump.
    if (p <= 0.001F) return;
    event.setCanceled(true);
    // Same body rotation and model transform as the living renderer.
    PoseStack pose = event.getPoseStack(); pose.m_85836_();
    // The finally block pops the pose even if a draw throws, so the caller's pose stack stays
    // balanced.
    try {
      pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(event.getPartialTick(), wolf.f_20884_, wolf.f_20883_)));
      // The -1,-1,1 flip and the -1.501 shift match vanilla living-entity rendering.
      pose.m_85841_(-1.0F, -1.0F, 1.0F); pose.m_85837_(0.0D, -1.501D, 0.0D);
      // The order matters here: the two vanilla setup calls pose the model first, and carry runs
      // last so its part positions and angles are not overwritten.
      MODEL.f_102610_ = true; MODEL.m_6839_(wolf, 0.0F, 0.0F, event.getPartialTick());
      MODEL.m_6973_(wolf, 0.0F, 0.0F, wolf.m_30427_(), 0.0F, 0.0F); MODEL.carry(p);
      int overlay = LivingEntityRenderer.m_115338_(wolf, 0.0F);
      MODEL.m_7695_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110458_(FUR)),
          event.getPackedLight(), overlay, 1.0F, 1.0F, 1.0F, 1.0F);
      // The collar's dye colour components become the tint for the second pass.
      float[] collar = wolf.m_30428_().m_41068_();
      MODEL.m_7695_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110458_(COLLAR)),
          event.getPackedLight(), overlay, collar[0], collar[1], collar[2], 1.0F);
      if (Minecraft.m_91087_().m_91314_(wolf))
        MODEL.m_7695_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110491_(FUR)),
            event.getPackedLight(), overlay, 1, 1, 1, 1);
    } finally { pose.m_85849_(); }
  }

  /** Vanilla wolf model posed toward sitting upright in a companion's arms. */
  private static final class CarryModel extends WolfModel<Wolf> {
    private final ModelPart head, body, chest, leftFront, rightFront, leftBack, rightBack, tail;
    CarryModel(ModelPart root) {
      super(root); head = root.m_171324_("head"); body = root.m_171324_("body"); chest = root.m_171324_("upper_body");
      leftFront = root.m_171324_("left_front_leg"); rightFront = root.m_171324_("right_front_leg");
      leftBack = root.m_171324_("left_hind_leg"); rightBack = root.m_171324_("right_hind_leg"); tail = root.m_171324_("tail");
    }
    /**
     * Each value is interpolated from a lying pose at p = 0 to upright at p = 1. At p = 0.5, the
     * head y is 11.25 and the body pitch is π/4.
     */
    void carry(float p) {
      head.m_104227_(-1.0F, Mth.m_14179_(p, 13.5F, 9.0F), Mth.m_14179_(p, -7.0F, -1.0F)); head.f_104203_ = 0.15F * p;
      body.m_104227_(0.0F, Mth.m_14179_(p, 14.0F, 11.0F), Mth.m_14179_(p, 2.0F, 1.0F)); body.f_104203_ = 1.5707964F * (1.0F - p);
      chest.m_104227_(-1.0F, Mth.m_14179_(p, 14.0F, 8.0F), Mth.m_14179_(p, -3.0F, 1.0F)); chest.f_104203_ = 1.5707964F * (1.0F - p);
      leftFront.m_104227_(0.5F, Mth.m_14179_(p, 16.0F, 10.0F), Mth.m_14179_(p, -4.0F, -2.0F)); rightFront.m_104227_(-2.5F, Mth.m_14179_(p, 16.0F, 10.0F), Mth.m_14179_(p, -4.0F, -2.0F));
      leftFront.f_104203_ = rightFront.f_104203_ = -0.24F * p; leftFront.f_104205_ = -0.08F * p; rightFront.f_104205_ = 0.08F * p;
      leftBack.f_104202_ = rightBack.f_104202_ = Mth.m_14179_(p, 7.0F, 2.0F); leftBack.f_104203_ = rightBack.f_104203_ = -0.12F * p;
      tail.m_104227_(-1.0F, Mth.m_14179_(p, 12.0F, 16.0F), Mth.m_14179_(p, 8.0F, 4.0F)); tail.f_104203_ = 0.6F;
    }
  }
}
