/*
 * Draws a player-shaped figure from the 64×64 skin layout as bendable boxes posed by three angles
 * in degrees per joint. player builds the body down one PoseStack chain: hips, then legs, torso,
 * head and arms. Each part pushes and pops its own frame, so later parts start again from the hip
 * frame. Every limb is emitted as three rings of four corners joined by quads, with its second
 * joint's rotation spread across the middle so one box bends at elbow or knee. hand draws only the
 * right arm, and the optional callback receives the stack at the arm's end with the pixel scale
 * undone.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Keeps Jerry as much like a player marionette as possible. */
final class marionette {
   /**
    * Joint j keeps its X, Y and Z angles at j*3, j*3+1 and j*3+2, so arrays need JOINTS*3 = 33
    * floats.
    */
   static final int HIPS = 0, WAIST = 1, NECK = 2, RIGHT_ARM = 3, RIGHT_ELBOW = 4, LEFT_ARM = 5, LEFT_ELBOW = 6,
         RIGHT_LEG = 7, RIGHT_KNEE = 8, LEFT_LEG = 9, LEFT_KNEE = 10;
   static final int JOINTS = 11;

   /**
    * Model coordinates are skin pixels scaled by this; arm multiplies by 256/15 to undo it before
    * the callback.
    */
   private static final float PIXEL = 15f / 256f;
   private static final Quaternionf STRAIGHT = new Quaternionf();
   /**
    * Sign pairs for (x, z) in an order where consecutive entries share an edge of the box's
    * cross-section.
    */
   private static final int[][] CORNERS = { { -1, 1 }, { 1, 1 }, { 1, -1 }, { -1, -1 } };

   private marionette() {}

   static void player(
         PoseStack stack, VertexConsumer skin, boolean slim, float[] joints, int light, Consumer<PoseStack> hand) {
      Brush brush = new Brush(skin, light);
      stack.m_85836_();
      stack.m_85841_(PIXEL, PIXEL, PIXEL);
      stack.m_252880_(0, 12, 0);
      stack.m_252781_(turn(joints, HIPS));

      // The hips sit 12 pixels up; legs hang from 0 to -12 below them while the torso rises from 0
      // to 12.
      leg(stack, brush, joints, RIGHT_LEG, RIGHT_KNEE, -1.9f, 0, 16, 0, 32);
      leg(stack, brush, joints, LEFT_LEG, LEFT_KNEE, 1.9f, 16, 48, 0, 48);

      // The waist bend turns the torso's top half about y = 6; fold applies the same turn about
      // that point to the stack so the head and arms attach to the bent top.
      Quaternionf body = turn(joints, WAIST);
      limb(stack, brush, 16, 16, 8, 12, 4, 0f, 0, 0, 0, 12, body);
      // The second pass with grow .25 draws the outer skin layer from its own UV area, slightly
      // larger than the base box.
      limb(stack, brush, 16, 32, 8, 12, 4, .25f, 0, 0, 0, 12, body);
      fold(stack, 0, 6, 0, body);

      // The head gets its own frame so the neck turn does not carry into the arms drawn after it.
      stack.m_85836_();
      stack.m_252880_(0, 12, 0);
      stack.m_252781_(turn(joints, NECK));
      limb(stack, brush, 0, 0, 8, 8, 8, 0f, 0, 0, 0, 8, STRAIGHT);
      limb(stack, brush, 32, 0, 8, 8, 8, .5f, 0, 0, 0, 8, STRAIGHT);
      stack.m_85849_();

      int width = slim ? 3 : 4;
      arm(stack, brush, joints, LEFT_ARM, LEFT_ELBOW, 1, width, 32, 48, 48, 48, null);
      // Only the right arm gets the callback; the left passes null and skips the hand step.
      arm(stack, brush, joints, RIGHT_ARM, RIGHT_ELBOW, -1, width, 40, 16, 40, 32, hand);
      stack.m_85849_();
   }

   static void hand(
         PoseStack stack, VertexConsumer skin, boolean slim, float shoulder, float elbow, int light,
         Consumer<PoseStack> item) {
      // Every other angle stays zero; only the X angles of right shoulder and elbow are set.
      float[] joints = new float[JOINTS * 3];
      joints[RIGHT_ARM * 3] = shoulder;
      joints[RIGHT_ELBOW * 3] = elbow;
      stack.m_85836_();
      stack.m_85841_(PIXEL, PIXEL, PIXEL);
      // Offset (5, -10, 0) cancels arm's shoulder offset (side * 5, 10, 0) for side -1, putting
      // the shoulder at the stack's origin.
      stack.m_252880_(5, -10, 0);
      arm(stack, new Brush(skin, light), joints, RIGHT_ARM, RIGHT_ELBOW, -1, slim ? 3 : 4, 40, 16, 40, 32, item);
      stack.m_85849_();
   }

   private static void leg(
         PoseStack stack, Brush brush, float[] joints, int hip, int knee, float x, int u, int v, int outerU,
         int outerV) {
      stack.m_85836_();
      stack.m_252880_(x, 0, 0);
      stack.m_252781_(turn(joints, hip));
      Quaternionf bend = turn(joints, knee);
      limb(stack, brush, u, v, 4, 12, 4, 0f, 0, 0, 0, -12, bend);
      limb(stack, brush, outerU, outerV, 4, 12, 4, .25f, 0, 0, 0, -12, bend);
      stack.m_85849_();
   }

   private static void arm(
         PoseStack stack, Brush brush, float[] joints, int shoulder, int elbow, int side, int width, int u, int v,
         int outerU, int outerV, Consumer<PoseStack> hand) {
      stack.m_85836_();
      stack.m_252880_(side * 5, 10, 0);
      stack.m_252781_(turn(joints, shoulder));
      Quaternionf bend = turn(joints, elbow);
      // Width 4 shifts the box by side * 1 and slim width 3 by side * 0.5.
      float x = side * (width / 2f - 1f);
      limb(stack, brush, u, v, width, 12, 4, 0f, x, 0, 2, -10, bend);
      limb(stack, brush, outerU, outerV, width, 12, 4, .25f, x, 0, 2, -10, bend);
      if (hand != null) {
         // The arm runs from y 2 to -10, so its bend centre is -4; the stack turns about that
         // point and then moves to the arm's end at -10, so the hand follows the forearm.
         fold(stack, x, -4, 0, bend);
         stack.m_252880_(x, -10, 0);
         stack.m_85841_(256f / 15f, 256f / 15f, 256f / 15f);
         hand.accept(stack);
      }
      stack.m_85849_();
   }

   /**
    * Multiplies by π/180 to get radians, passing the angles at indices 2, 1 and 0 as Z, Y and X.
    */
   private static Quaternionf turn(float[] joints, int joint) {
      return new Quaternionf().rotationZYX(
            joints[joint * 3 + 2] * 0.017453292f,
            joints[joint * 3 + 1] * 0.017453292f,
            joints[joint * 3] * 0.017453292f);
   }

   /**
    * Rotates the stack about (x, y, z) instead of about its origin.
    */
   private static void fold(PoseStack stack, float x, float y, float z, Quaternionf bend) {
      stack.m_252880_(x, y, z);
      stack.m_252781_(bend);
      stack.m_252880_(-x, -y, -z);
   }

   /**
    * Builds a box along y from from to to, centred on (x, z), grown by grow on every side; the end
    * ring turns by bend about the middle and the middle ring by half of it. With grow .25, from 0
    * and to 12 it spans -0.25 to 12.25 and turns about y = 6.
    */
   private static void limb(
         PoseStack stack, Brush brush, int u, int v, int w, int h, int d, float grow, float x, float z, float from, float to, Quaternionf bend) {
      boolean rising = to > from;
      float direction = rising ? 1f : -1f;
      float start = from - direction * grow;
      float end = to + direction * grow;
      float middle = (from + to) / 2f;
      float halfWidth = w / 2f + grow;
      float halfDepth = d / 2f + grow;
      // half is a slerp from identity towards bend at .5, giving half the bend about the same
      // axis.
      Quaternionf half = new Quaternionf().slerp(bend, .5f);
      AxisAngle4f axis = new AxisAngle4f(bend);

      // The middle ring widens across the bend so the joint does not pinch
      float spread = Math.min(1.8f, 1f / Math.max(.2f, Mth.m_14089_(axis.angle / 2f)));
      // across is horizontal and perpendicular to the bend axis; a near-vertical axis or a tiny
      // angle zeroes it so no corner moves. spread never exceeds 1.8, and the .2 floor keeps the
      // division finite.
      Vector3f across = new Vector3f(axis.x, axis.y, axis.z).cross(0, 1, 0);
      if (across.lengthSquared() < 1e-4f || Math.abs(axis.angle) < .001f) across.zero();
      else across.normalize();

      Vector3f[][] rings = new Vector3f[3][4];
      for (int i = 0; i < 4; i++) {
         float dx = CORNERS[i][0] * halfWidth;
         float dz = CORNERS[i][1] * halfDepth;
         rings[0][i] = new Vector3f(x + dx, start, z + dz);
         // Each corner's component along across is multiplied by spread, so corners on both sides
         // of the bend move out while those along the axis stay; spread 1 moves nothing.
         float along = (dx * across.x + dz * across.z) * (spread - 1f);
         rings[1][i] = half
               .transform(new Vector3f(dx + across.x * along, 0, dz + across.z * along))
               .add(x, middle, z);
         rings[2][i] = bend.transform(new Vector3f(dx, end - middle, dz)).add(x, middle, z);
      }

      float top = v + d;
      float bottom = top + h;
      float centre = top + h / 2f;
      // A rising limb puts its start ring on the bottom row and a falling limb on the top row, so
      // the skin stays upright either way.
      float[] rows = rising ? new float[] { bottom, centre, top } : new float[] { top, centre, bottom };
      // The four side faces sit next to each other in the skin strip from u+d rightwards, with the
      // last face wrapping back to u.
      float[] lefts = { u + d, u + d + w, u + d + w + d, u };
      float[] rights = { u + d + w, u + d + w + d, u + d + w + d + w, u + d };

      // Side faces between the rings, then the two end caps
      PoseStack.Pose pose = stack.m_85850_();
      Vector3f centreOf = new Vector3f(x, middle, z);
      for (int section = 0; section < 2; section++)
         for (int side = 0; side < 4; side++) {
            int next = (side + 1) % 4;
            quad(pose, brush, centreOf, rings[section][side], rings[section][next], rings[section + 1][next],
                  rings[section + 1][side], lefts[side], rows[section], rights[side], rows[section],
                  rights[side], rows[section + 1], lefts[side], rows[section + 1]);
         }
      // The upper cap uses the d-high square at u+d and the lower cap the square to its right,
      // both between rows v and v+d.
      Vector3f[] upper = rings[rising ? 2 : 0];
      Vector3f[] lower = rings[rising ? 0 : 2];
      float capLeft = u + d, capMiddle = capLeft + w, capRight = capMiddle + w;
      quad(pose, brush, centreOf, upper[0], upper[1], upper[2], upper[3], capLeft, v + d, capMiddle, v + d, capMiddle, v, capLeft, v);
      quad(pose, brush, centreOf, lower[0], lower[1], lower[2], lower[3], capMiddle, v + d, capRight, v + d, capRight, v, capMiddle, v);
   }

   private static void quad(
         PoseStack.Pose pose, Brush brush, Vector3f centre, Vector3f a, Vector3f b, Vector3f c, Vector3f d,
         float au, float av, float bu, float bv, float cu, float cv, float du, float dv) {
      // The normal comes from edges a→b and a→d; if these collapse or run parallel, the diagonals
      // are crossed instead.
      Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
      if (normal.lengthSquared() < 1e-9f) normal.set(new Vector3f(c).sub(a).cross(new Vector3f(d).sub(b)));
      // Point the normal away from the limb centre
      Vector3f outward = new Vector3f(a).add(c).mul(.5f).sub(centre);
      if (normal.dot(outward) < 0) normal.negate();
      // A zero normal is left as is rather than divided by zero.
      if (normal.lengthSquared() > 1e-9f) normal.normalize();

      corner(pose, brush, a, au, av, normal);
      corner(pose, brush, b, bu, bv, normal);
      corner(pose, brush, c, cu, cv, normal);
      corner(pose, brush, d, du, dv, normal);
   }

   private static void corner(PoseStack.Pose pose, Brush brush, Vector3f at, float u, float v, Vector3f normal) {
      // UVs are divided by 64 for the skin size; colour is opaque white so the texture shows
      // unchanged, and the normal goes through the pose's normal matrix.
      brush.out.m_252986_(pose.m_252922_(), at.x, at.y, at.z).m_6122_(255, 255, 255, 255).m_7421_(u / 64f, v / 64f)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(brush.light)
            .m_252939_(pose.m_252943_(), normal.x, normal.y, normal.z).m_5752_();
   }

   /**
    * Bundles the consumer and packed light so helpers pass a single value.
    */
   private record Brush(VertexConsumer out, int light) {}
}
