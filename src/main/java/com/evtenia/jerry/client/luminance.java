/*
 * Samples the blocks around a source point into a grid of blocked cells 25 wide, 17 high and 25
 * deep. It hands that grid and the source's local position to volume.solve, then writes the
 * blocked flags and light values into a 25×425 texture with one 25×25 slice per layer. update
 * rebuilds the grid at most once every update_interval game ticks unless the level, the range or
 * the source position changes. at reads the last solved light in the same local coordinates.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/** Keeps a baked terrain light volume and updates it on a fixed cadence. */
final class luminance implements AutoCloseable {
   private static final int size = 25;
   private static final int centre_h = 12;
   /**
    * The grid spans centre_above + centre_below + 1 = 17 layers, and origin sits centre_above
    * below the source block, so a normal volume covers 5 blocks below to 11 above it.
    */
   private static final int centre_above = 5;
   private static final int centre_below = 11;
   private static final int update_interval = 10;
   private static final double move_threshold = 0.25;

   private final glow volume = new glow();

   /**
    * Layers are stacked down the height: 25 × 17 = 425 rows, and layer y occupies rows y*25
    * through y*25+24.
    */
   final DynamicTexture texture = new DynamicTexture(size, size * (centre_above + centre_below + 1), false);
   BlockPos origin = BlockPos.f_121853_;

   private ClientLevel level;
   private Vec3 source = Vec3.f_82478_;
   private long nextUpdate;
   private float radius;

   /**
    * 0xb.0p0f is 11, which stays under the 14 cutoff, so this default gets the normal vertical
    * offset and no edge fade.
    */
   void update(ClientLevel world, Vec3 point) { update(world, point, 0xb.0p0f); }

   /**
    * Shifts the position by origin into the grid space of the last solve, so the result reflects
    * the most recent rebuild.
    */
   float at(Vec3 position) {
      return volume.at((float)(position.f_82479_ - origin.m_123341_()), (float)(position.f_82480_ - origin.m_123342_()), (float)(position.f_82481_ - origin.m_123343_()));
   }

   void update(ClientLevel world, Vec3 point, float range) {
      // A different level, reaching nextUpdate, or a range differing by any amount forces a
      // rebuild; radius is compared exactly.
      long time = world.m_46467_();
      // Skip the rebuild while the source stays put and the volume is still fresh
      if (world == level && time < nextUpdate && source.m_82557_(point) < move_threshold && radius == range)
         return;

      level = world;
      source = point;
      radius = range;
      // For point (100.5, 64.2, -3.7) and range 11 the block is (100, 64, -4) and origin (88, 59,
      // -16); with range 20 the y offset doubles to -10, giving origin y 54.
      origin = BlockPos.m_274446_(point).m_7918_(-centre_h, range > 14f ? -centre_above * 2 : -centre_above, -centre_h);
      nextUpdate = time + update_interval;

      BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
      for (int y = 0; y < centre_above + centre_below + 1; y++)
         for (int z = 0; z < size; z++)
            for (int x = 0; x < size; x++) {
               pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
               BlockState state = world.m_8055_(pos);
               boolean closed = (state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof TrapDoorBlock)
                     && !state.m_61143_(BlockStateProperties.f_61446_);
               // A cell blocks when m_46805_ is false there, when m_60739_ reports 12 or more, or
               // when it is a door or trapdoor whose f_61446_ property is false.
               volume.blocked[glow.index(x, y, z)] = !world.m_46805_(pos) || state.m_60739_(world, pos) >= 12 || closed;
            }

      volume.solve((float)(point.f_82479_ - origin.m_123341_()), (float)(point.f_82480_ - origin.m_123342_()), (float)(point.f_82481_ - origin.m_123343_()), range);
      // Wide volumes fade out towards their horizontal edges
      if (range > 14f)
         for (int y = 0; y < centre_above + centre_below + 1; y++)
            for (int z = 0; z < size; z++)
               for (int x = 0; x < size; x++) {
                  // edge is the cell distance to the nearest horizontal border divided by 3; its
                  // smoothstep scales light: 0 gives 0, 1 gives 7/27 ≈ 0.26, 2 gives 20/27 ≈ 0.74,
                  // and 3 or more leaves it unchanged.
                  float edge = Math.min(Math.min(x, size - 1 - x), Math.min(z, size - 1 - z)) / 3f;
                  float fade = Math.max(0f, Math.min(1f, edge));
                  volume.light[glow.index(x, y, z)] *= fade * fade * (3f - 2f * fade);
               }

      fill();
   }

   // Light goes to the blue channel, blocked cells to the green one
   private void fill() {
      NativeImage pixels = texture.m_117991_();
      for (int y = 0; y < centre_above + centre_below + 1; y++)
         for (int z = 0; z < size; z++)
            for (int x = 0; x < size; x++)
               pixels.m_84988_(x, y * size + z,
                     0xff000000 | (volume.blocked[glow.index(x, y, z)] ? 0x00ff00 : 0)
                           | Math.round(volume.light[glow.index(x, y, z)] * 255f));

      texture.m_117985_();
      texture.m_117960_(false, false);
   }

   /**
    * Clearing level makes the next update fail the same-level check and rebuild.
    */
   @Override public void close() {
      texture.close();
      level = null;
   }
}
