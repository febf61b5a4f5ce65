/*
 * Draws a remains entity in one of several forms chosen by its mark value. A render call pushes a
 * pose, turns it to the entity's yaw, and hands off to one drawer: tally strokes, a candle prop, a
 * blood stain, a wolf model lying on its side, a flat textured quad, or the animated corpse model.
 * The corpse texture comes from the collar dye, and a single renderer instance serves every
 * remains entity, so the shadow radius and the wolf model's part angles are set again on each
 * call.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evtenia.jerry.entity.remains;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** Corpses, claw marks, and blood stains drawn as models and ground/wall art. */
public final class corpses extends EntityRenderer<remains> {
  /**
   * Shared by the mark-12 texture lookup and the wolf drawer, so both use the same skin.
   */
  private static final ResourceLocation WOLF = new ResourceLocation("minecraft", "textures/entity/wolf/wolf.png");
  private final ModelPart wolf;
  /**
   * The shadow radius starts at 0.5, and the wolf model part is baked once from the vanilla wolf
   * layer and reused on every frame.
   */
  public corpses(EntityRendererProvider.Context ctx) { super(ctx); f_114477_ = 0.5F; wolf = ctx.m_174023_(ModelLayers.f_171221_); }
  @Override public ResourceLocation m_5478_(remains e) {
    if (e.mark() == 12) return WOLF;
    // Several dyes share one suffix, so GRAY also gives "_black" and LIME gives "_green". Any dye
    // not listed, WHITE for example, falls back to the plain corpse texture.
    String suffix = switch (DyeColor.m_41053_(e.collar())) { case BLACK, GRAY -> "_black"; case BROWN -> "_brown"; case GREEN, LIME -> "_green"; case PURPLE, MAGENTA -> "_purple"; case YELLOW -> "_yellow"; default -> ""; };
    return assets.texture("entity/corpse" + suffix);
  }
  @Override public void m_7392_(remains e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
    // Only corpses and wolves cast a shadow.
    f_114477_ = e.mark() == 0 || e.mark() == 12 ? 0.5F : 0.0F;
    pose.m_85836_();
    if (e.mark() == remains.BED_DAMAGE_MARK) {
      BlockState bs = e.m_9236_().m_8055_(e.m_20183_());
      if (bs.m_60734_() instanceof BedBlock) {
        Direction foot = bs.m_61143_(BedBlock.f_54117_);
        Direction toHead = bs.m_61143_(BedBlock.f_49440_) == BedPart.FOOT ? foot : foot.m_122424_();
        double x = e.m_20183_().m_123341_() + 0.5 + toHead.m_122429_() * 0.5 - e.m_20185_();
        double z = e.m_20183_().m_123343_() + 0.5 + toHead.m_122431_() * 0.5 - e.m_20189_();
        bedstead.turn(pose, x, z);
      }
    }
    // Turn the art to the entity's yaw.
    pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
    // The checks run in a fixed order: marks 8, 6, the blood set, and 12 each get their own
    // drawer. Marks 0 and 13 fall through to the corpse model, and every other mark becomes a flat
    // textured quad.
    if (e.mark() == remains.WALL_TALLY_MARK) tallies(e.tallyCount(), pose, buf, light);
    else if (e.mark() == 6) props.candle(pose, buf, light, e.propHeight());
    else if (blood(e.mark())) blood(e, pose, buf, light);
    else if (e.mark() == 12) wolf(e, pose, buf, light);
    else if (e.mark() != 0 && e.mark() != remains.RISEN_MARK) {
      // Planar marks: urine on the floor, claw marks on a wall or bed, ritual art on the floor.
      boolean urineFloor = e.mark() == 7;
      boolean wallArt = e.mark() == 2;
      boolean bedDamage = e.mark() == remains.BED_DAMAGE_MARK;
      String mark = urineFloor ? "urine" : (!wallArt && !bedDamage ? "ritual" : "claw_marks");
      VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(assets.texture("entity/" + mark)));
      // s is the half-size of the quad, so ritual art at 3.6 covers a 7.2 by 7.2 block square, and
      // wall claw marks span 1.8 wide.
      float s = urineFloor ? 0.8F : (wallArt ? 0.9F : (bedDamage ? 0.47F : 3.6F));
      // Colours are ARGB, and only the RGB bytes reach the vertex, because quad always writes
      // alpha 255.
      int col = urineFloor ? 0xFFFFBB00 : 0xFFFFFFFF;
      PoseStack.Pose ent = pose.m_85850_();
      if (wallArt) {
        // Upright quad standing on the entity's plane.
        quad(vc, ent, -s, -0.5F, 0.0F, 0.0F, 1.0F, light, col);
        quad(vc, ent, s, -0.5F, 0.0F, 1.0F, 1.0F, light, col);
        quad(vc, ent, s, 1.2F, 0.0F, 1.0F, 0.0F, light, col);
        quad(vc, ent, -s, 1.2F, 0.0F, 0.0F, 0.0F, light, col);
      } else {
        // The floor quad sits 0.012 above the entity's plane so that it does not flicker against
        // the ground.
        quad(vc, ent, -s, 0.012F, -s, 0.0F, 0.0F, light, col);
        quad(vc, ent, -s, 0.012F, s, 0.0F, 1.0F, light, col);
        quad(vc, ent, s, 0.012F, s, 1.0F, 1.0F, light, col);
        quad(vc, ent, s, 0.012F, -s, 1.0F, 0.0F, light, col);
      }
    } else {
      // Rises out of the ground and grows to full size over the first 15 ticks.
      if (e.mark() == remains.RISEN_MARK) {
        // raw goes from 0 to 1 over 15 ticks, and t = 1 - (1 - raw)^3 eases out. At raw 0.5, t is
        // 0.875, so the model sits 0.1125 below the ground at 0.906 scale. At raw 0 it starts 0.9
        // down at a quarter of its size.
        float raw = Mth.m_14036_((e.f_19797_ + pt) / 15.0F, 0.0F, 1.0F);
        float t = 1.0F - raw;
        t = 1.0F - t * t * t;
        pose.m_252880_(0.0F, (t - 1.0F) * 0.9F, 0.0F);
        float g = 0.25F + 0.75F * t; pose.m_85841_(g, g, g);
      }
      // The cub scale multiplies any rise scale already applied, so a rising cub ends up at 0.62
      // of full size.
      if (e.cub()) pose.m_85841_(0.62F, 0.62F, 0.62F);
      choreography.get("corpse").render(pose, buf.m_6299_(RenderType.m_110458_(m_5478_(e))), 0.0F, light);
    }
    // The pose is popped before super is called, so the base renderer gets the pose without the
    // rotation and scaling made here.
    pose.m_85849_();
    super.m_7392_(e, yaw, pt, pose, buf, light);
  }
  /** Vanilla wolf model posed lying on its side. */
  private void wolf(remains e, PoseStack pose, MultiBufferSource buf, int light) {
    // The model part is shared, so each part's pose is reset before the angles below are set, and
    // no leftover angles from an earlier frame can carry over.
    wolf.m_171331_().forEach(ModelPart::m_233569_);
    // 1.5707964 is π/2 radians, which tips the body and upper body a quarter turn.
    wolf.m_171324_("body").f_104203_ = 1.5707964F;
    wolf.m_171324_("upper_body").f_104203_ = 1.5707964F;
    wolf.m_171324_("tail").f_104203_ = 0.55F;
    wolf.m_171324_("head").f_104203_ = 0.10F; wolf.m_171324_("head").f_104204_ = -0.12F;
    wolf.m_171324_("right_front_leg").f_104203_ = 0.12F; wolf.m_171324_("left_front_leg").f_104203_ = -0.18F;
    wolf.m_171324_("right_hind_leg").f_104203_ = -0.12F; wolf.m_171324_("left_hind_leg").f_104203_ = 0.20F;
    if (e.cub()) pose.m_85841_(0.62F, 0.62F, 0.62F);
    // In order: the cub scale, a lift of 0.30, a 90° roll about Z to lay the wolf on its side,
    // then the -1,-1,1 flip and downward shift that vanilla models expect.
    pose.m_85837_(0.0D, 0.30D, 0.0D); pose.m_252781_(Axis.f_252403_.m_252977_(90.0F)); pose.m_85841_(-1.0F, -1.0F, 1.0F);
    pose.m_85837_(0.0D, -0.90D, 0.0D);
    wolf.m_104301_(pose, buf.m_6299_(RenderType.m_110458_(WOLF)), light, OverlayTexture.f_118083_);
  }
  /**
   * These are splatter codes that a plain floor stain without a stored code can pick from by UUID
   * hash: 3 gives "blood", 1 gives "blood_pool", and 2 gives "blood_drip".
   */
  private static final int[] FLOOR_ART = {remains.SPLASH, remains.POOL, remains.DRIP};
  /**
   * These are the marks drawn by the blood-stain drawer rather than as other planar art.
   */
  private static boolean blood(int mark) { return mark == 1 || mark == 5 || mark == remains.CEILING_BLOOD_MARK || mark == remains.DRIPPED_BLOOD_MARK || mark == remains.WALL_BLOOD_MARK; }
  /** Blood stains on the floor, ceiling and wall. */
  private void blood(remains e, PoseStack pose, MultiBufferSource buf, int light) {
    // A stored splatter of 0 means none was captured, so one is derived here. The UUID hash keeps
    // that choice the same from frame to frame.
    int mark = e.mark(); int captured = e.splatter(); int h = e.m_20148_().hashCode(); boolean selected = captured == remains.ANY;
    // floorMod keeps the index in 0..2 even when the hash is negative. For example, h = 7 gives
    // index 1, which is code 1, blood_pool.
    if (selected) captured = switch (mark) { case 5, remains.WALL_BLOOD_MARK -> remains.POOL; case remains.CEILING_BLOOD_MARK -> remains.DRIP; default -> FLOOR_ART[Math.floorMod(h, FLOOR_ART.length)]; };
    // Codes without a case, 3 and the rest, use the plain "blood" texture.
    String name = switch (captured) { case remains.POOL -> "blood_pool"; case remains.DRIP -> "blood_drip"; case remains.EDGE -> "blood_edge"; default -> "blood"; };
    VertexConsumer vc = buf.m_6299_(RenderType.m_110473_(assets.texture("entity/" + name)));
    int col = mark == 5 ? 0xFF100303 : (mark == remains.WALL_BLOOD_MARK ? 0xFFB06A62 : 0xFFFFFFFF);
    // Only derived stains for marks 1 and 10 get a spin, taken from the hash shifted right by 3 so
    // it does not follow the bits that chose the texture. For example, h = 1000 gives 125°.
    if (selected && (mark == 1 || mark == remains.DRIPPED_BLOOD_MARK)) pose.m_252781_(Axis.f_252436_.m_252977_(Math.floorMod(h >> 3, 360)));
    // Drips are flipped upside down.
    if (mark == remains.CEILING_BLOOD_MARK) pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
    PoseStack.Pose ent = pose.m_85850_();
    // Mark 11 is drawn upright in the XY plane as a 1.56-wide square with a +Z normal, and it ends
    // the method early.
    if (mark == remains.WALL_BLOOD_MARK) {
      float s = 0.78F;
      wall(vc, ent, -s, -s, 0.0F, 1.0F, light, col); wall(vc, ent, s, -s, 1.0F, 1.0F, light, col);
      wall(vc, ent, s, s, 1.0F, 0.0F, light, col); wall(vc, ent, -s, s, 0.0F, 0.0F, light, col);
      return;
    }
    if (captured == remains.EDGE) {
      float source = 0.85F; // blood_edge is drawn 172/256 as long as it is wide
      // With source at 0.85, width is about 1.142. The quad spans x from -0.85 to 0.85 and z from
      // 0 to 1.142, so the stain reaches out from the entity on one side only.
      float width = 2.0F * source * 172.0F / 256.0F;
      quad(vc, ent, -source, 0.012F, 0.0F, 0.0F, 0.0F, light, col); quad(vc, ent, -source, 0.012F, width, 0.0F, 1.0F, light, col);
      quad(vc, ent, source, 0.012F, width, 1.0F, 1.0F, light, col); quad(vc, ent, source, 0.012F, 0.0F, 1.0F, 0.0F, light, col);
      return;
    }
    // These are half-sizes: mark 5 covers a 10.8 block square, and the default covers 2.2.
    float s = switch (mark) { case 5 -> 5.4F; case remains.CEILING_BLOOD_MARK -> 0.50F; case remains.DRIPPED_BLOOD_MARK -> 0.58F; default -> 1.1F; };
    quad(vc, ent, -s, 0.012F, -s, 0.0F, 0.0F, light, col); quad(vc, ent, -s, 0.012F, s, 0.0F, 1.0F, light, col);
    quad(vc, ent, s, 0.012F, s, 1.0F, 1.0F, light, col); quad(vc, ent, s, 0.012F, -s, 1.0F, 0.0F, light, col);
  }
  /**
   * This vertex has a +Z normal for upright art, and alpha is always written as 255.
   */
  private void wall(VertexConsumer vc, PoseStack.Pose ent, float x, float y, float u, float v, int light, int col) {
    vc.m_252986_(ent.m_252922_(), x, y, 0.0F).m_6122_((col >> 16) & 255, (col >> 8) & 255, col & 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(ent.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
  }
  /** Tally strokes cut from the claw-mark texture. */
  private void tallies(int count, PoseStack pose, MultiBufferSource buf, int light) {
    VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(assets.texture("entity/claw_marks")));
    // Up to 32 strokes in rows of 8, scaled to fit 1.8 blocks; stroke lengths vary slightly.
    int visible = Math.min(count, 32);
    // rows is the count divided by 8 and rounded up. For 10 strokes that gives 2 rows, each 0.9
    // tall.
    int rows = Math.max(1, (visible + 7) / 8); float height = 1.80F / rows;
    for (int i = 0; i < visible; i++) {
      // Stroke i sits in column i % 8, and its row is counted down from the top. With 10 strokes,
      // stroke 9 is at x = -0.32, y = 0, in the bottom row, while the first eight fill the top
      // row.
      float x = -0.43F + (i % 8) * 0.110F, y = (rows - 1 - i / 8) * height;
      // Every third stroke is full height, and the others shrink by 3.5% or 7%.
      float bottom = y, top = y + height * (1.0F - (i % 3) * 0.035F);
      PoseStack.Pose ent = pose.m_85850_();
      // Every stroke samples the same U 48..82, V 16..244 strip of the claw-mark texture.
      wallVertex(vc, ent, x + 0.000F, bottom, 0.1875F, 0.953125F, light); // 48/256,244/256
      wallVertex(vc, ent, x + 0.100F, bottom, 0.3203125F, 0.953125F, light); // 82/256
      wallVertex(vc, ent, x + 0.100F, top, 0.3203125F, 0.0625F, light); // 16/256
      wallVertex(vc, ent, x + 0.000F, top, 0.1875F, 0.0625F, light);
    }
  }
  private void wallVertex(VertexConsumer vc, PoseStack.Pose ent, float x, float y, float u, float v, int light) {
    vc.m_252986_(ent.m_252922_(), x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(ent.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
  }
  /**
   * This is the floor vertex: it has a +Y normal, and its alpha is always 255.
   */
  private void quad(VertexConsumer vc, PoseStack.Pose ent, float x, float y, float z, float u, float v, int light, int col) {
    vc.m_252986_(ent.m_252922_(), x, y, z).m_6122_((col >> 16) & 255, (col >> 8) & 255, col & 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(ent.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
  }
}
