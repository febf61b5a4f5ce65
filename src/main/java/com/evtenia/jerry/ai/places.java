/*
 * Builds and then repairs the fixed story locations in the original world, and keeps a player-made
 * house near the cellar from breaking the story. prepare places each saved structure template at
 * its hard-coded origin and runs a chain of one-off block edits: the stairway, the catacomb
 * stairs, clearing the home, closing and sealing the cellar, the mural and the basement. Each step
 * is recorded by a key in the shared Locations data, so a later call skips finished work. clearing
 * leftover item drops is deferred to the level tick through HOME_DEBRIS. The cellar box (45..92,
 * 59..68, -571..-549) recurs in closeCellar, protects and PreserveRooms and must stay in step
 * across them.
 */
package com.evtenia.jerry.ai;

import com.mojang.logging.LogUtils;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.mixin.chunks;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class places
{
   public static final BlockPos CELLAR = new BlockPos(63, 62, -559);
   public static final BlockPos CELLAR_ENTRY = new BlockPos(89, 69, -559);
   /**
    * Offset from CELLAR, so it resolves to (55, 65, -560).
    */
   public static final BlockPos CELLAR_MURAL = CELLAR.m_7918_(-8, 3, -1);
   public static final BlockPos SHORE_BED = new BlockPos(155, 67, 220);
   public static final BlockPos CATACOMB_HALL = new BlockPos(23, 41, -557);
   public static final BlockPos CATACOMB_ENTRY = new BlockPos(-21, 63, -615);
   public static final BlockPos VILLAGE_BED = new BlockPos(1257, 65, -1301);
   public static final BlockPos VILLAGE_DOORSTEP = new BlockPos(1258, 65, -1297);
   /**
    * Template origins keyed by the same names as the "original/<name>" template ids and the
    * completion keys in Locations.
    */
   private static final Map<String, BlockPos> PLACES = Map.of(
      "home_ground", new BlockPos(55, 60, -577),
      "home", new BlockPos(68, 68, -564),
      "cellar", new BlockPos(45, 59, -571),
      "cavern", new BlockPos(24, 44, -638),
      "cage_clearing", new BlockPos(252, 67, -811),
      "shore_home", new BlockPos(132, 60, 196),
      "catacombs", new BlockPos(-26, 38, -597),
      "finale_village", new BlockPos(1140, 52, -1352)
   );
   // Game time at which the next attempt to clear leftover home drops is due, per level
   private static final Map<ServerLevel, Long> HOME_DEBRIS = new WeakHashMap<>();

   private places()
   {
   }

   /**
    * Must run only on the original story world. Every step checks its own key before acting, so
    * calling this again after a crash resumes where it stopped.
    */
   public static void prepare(ServerLevel level)
   {
      if (!world.original(level))
      {
         throw new IllegalArgumentException("Wrong story world");
      }

      // Loads the shared "jerry_original_places" data, or creates it empty. Other methods reach
      // the same instance under this name.
      Locations now = level.m_8895_().m_164861_(Locations::load, Locations::new, "jerry_original_places");

      // Placement order matters: PreserveRooms skips rooms that are already done, so a place
      // listed later can still be kept from overwriting an earlier one.
      for (String name : new String[] { "home_ground", "cellar", "catacombs", "cavern", "cage_clearing", "shore_home", "finale_village", "home" })
      {
         if (!now.done.m_128471_(name))
         {
            long started = System.nanoTime();
            StructureTemplate template = level.m_215082_().m_230407_(jerry.id("original/" + name)).orElseThrow(() -> new IllegalStateException("Missing original place: " + name));
            BlockPos origin = PLACES.get(name);
            Vec3i size = template.m_163801_();
            // Inclusive far corner of the template box, because size counts blocks, for example
            // origin x 55 plus width 10 gives last x 64.
            BlockPos last = origin.m_121955_(size).m_7918_(-1, -1, -1);
            int minimumX = origin.m_123341_() >> 4;
            // Addition binds before the shift, so this is (x + size) >> 4. The chunk range can end
            // one chunk past last when the box ends on a chunk edge.
            int maximumX = origin.m_123341_() + size.m_123341_() >> 4;
            int minimumZ = origin.m_123343_() >> 4;
            int maximumZ = origin.m_123343_() + size.m_123343_() >> 4;

            for (int x = minimumX; x <= maximumX; x++)
            {
               for (int z = minimumZ; z <= maximumZ; z++)
               {
                  LevelChunk chunk = level.m_6325_(x, z);

                  // Iterates over a copy because the body removes entries from the chunk's pending
                  // block-entity store.
                  for (BlockPos position : Set.copyOf(chunk.m_5928_()))
                  {
                     // Drops queued block entities inside the box that either no longer match a
                     // block-entity block or already exist, so they cannot be spawned over the
                     // template.
                     if (inside(position, origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), last.m_123341_(), last.m_123342_(), last.m_123343_()) && (!level.m_8055_(position).m_155947_() || chunk.m_7702_(position) != null))
                     {
                        ((chunks)(Object)chunk).jerry$pendingBlockEntities().remove(position);
                     }
                  }
               }
            }

            // Built fresh per place, because the processor added below applies only to home_ground
            // and catacombs.
            StructurePlaceSettings settings = new StructurePlaceSettings().m_74392_(true).m_163782_(false);
            if (name.equals("home_ground") || name.equals("catacombs"))
            {
               settings.m_74383_(new places.PreserveRooms(now.done, name));
            }

            // Placement failure aborts preparation before the key is written, so the place is
            // attempted again on the next call.
            if (!template.m_230328_(level, origin, origin, settings, level.f_46441_, 2))
            {
               throw new IllegalStateException("Could not place " + name);
            }

            // This pass uses last >> 4 for its chunk range, unlike the pre-placement pass.
            for (int x = origin.m_123341_() >> 4; x <= last.m_123341_() >> 4; x++)
            {
               for (int z = origin.m_123343_() >> 4; z <= last.m_123343_() >> 4; z++)
               {
                  LevelChunk chunk = level.m_6325_(x, z);

                  for (BlockPos position : Set.copyOf(chunk.m_5928_()))
                  {
                     // After placement, any block entity whose block state no longer carries one
                     // is removed from both the chunk and the pending store.
                     if (inside(position, origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), last.m_123341_(), last.m_123342_(), last.m_123343_()) && !level.m_8055_(position).m_155947_())
                     {
                        chunk.m_8114_(position);
                        ((chunks)(Object)chunk).jerry$pendingBlockEntities().remove(position);
                     }
                  }
               }
            }

            // The key is saved right after each place, so an exception in a later place does not
            // repeat this one.
            now.done.m_128379_(name, true);
            now.m_77762_();
            LogUtils.getLogger().info("Prepared original place {} in {} ms", name, (System.nanoTime() - started) / 1000000L);
         }
      }

      if (!now.done.m_128471_("stairway"))
      {
         // Opens a 2 by 2 gap at z -559 (x 80..81, y 63..64), and only where the filler block
         // remains.
         for (int x = 80; x <= 81; x++)
         {
            for (int y = 63; y <= 64; y++)
            {
               BlockPos position = new BlockPos(x, y, -559);
               if (level.m_8055_(position).m_60713_(Blocks.f_50069_))
               {
                  level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
               }
            }
         }

         now.done.m_128379_("stairway", true);
         now.m_77762_();
      }

      if (!now.done.m_128471_("catacomb_entry"))
      {
         // Builds two parallel north-facing stair lanes of 22 steps. Step 0 sits at y 41, z -593
         // and step 21 at y 62, z -614, with filler under each stair and two air blocks above for
         // headroom.
         for (int step = 0; step <= 21; step++)
         {
            for (int lane = 0; lane < 2; lane++)
            {
               BlockPos stair = new BlockPos(-21 + lane, 41 + step, -593 - step);
               // Loads the chunk first so the block writes land in a loaded chunk.
               level.m_46745_(stair);
               level.m_7731_(stair.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
               level.m_7731_(stair, Blocks.f_50635_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH), 2);
               level.m_7731_(stair.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
               level.m_7731_(stair.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
            }
         }

         now.done.m_128379_("catacomb_entry", true);
         now.m_77762_();
      }

      // A counter rather than a boolean: worlds whose value is below 2 get clearHome again, and
      // the value is then raised to 2.
      if (now.done.m_128451_("HomeCleanup") < 2)
      {
         clearHome(level);
         now.done.m_128379_("cleared_home", true);
         now.done.m_128405_("HomeCleanup", 2);
         now.m_77762_();
      }

      if (!now.done.m_128471_("HomeDebrisCleared"))
      {
         // putIfAbsent keeps an already scheduled time. The drop sweep is first tried 20 ticks
         // later in settleHome.
         HOME_DEBRIS.putIfAbsent(level, level.m_46467_() + 20L);
      }

      if (!now.done.m_128471_("closed_cellar"))
      {
         closeCellar(level);
         now.done.m_128379_("closed_cellar", true);
         now.m_77762_();
      }

      if (!now.done.m_128471_("CellarGate"))
      {
         // sealCellar only records the seal into now.done. The dirty mark here persists it.
         sealCellar(level, now);
         now.done.m_128379_("CellarGate", true);
         now.m_77762_();
      }

      // Either key missing re-applies the whole mural. chamber.mural fills the ordered map and
      // every entry is then written with flag 3.
      if (!now.done.m_128471_("Mural") || !now.done.m_128471_("MuralInWall"))
      {
         LinkedHashMap<BlockPos, BlockState> mural = new LinkedHashMap<>();
         chamber.mural(mural, CELLAR, true);
         mural.forEach((pos, state) -> level.m_7731_(pos, state, 3));
         now.done.m_128379_("Mural", true);
         now.done.m_128379_("MuralInWall", true);
         now.m_77762_();
      }

      if (now.done.m_128451_("RitualBasement") < 1)
      {
         basement.refreshMap(level, CELLAR);
         now.done.m_128405_("RitualBasement", 1);
         now.m_77762_();
      }

      // Writes the level's saved data storage at once, instead of waiting for the next save.
      level.m_8895_().m_78151_();
   }

   /**
    * Takes down the parts of the placed home that still match its template. Blocks at y 68 are
    * swapped for a floor block and blocks above become air, while anything below 68 is left alone.
    */
   static void clearHome(ServerLevel level)
   {
      StructureTemplate template = level.m_215082_().m_230407_(jerry.id("original/home")).orElseThrow();
      CompoundTag tag = template.m_74618_(new CompoundTag());
      ListTag palette = tag.m_128437_("palette", 10);
      BlockPos origin = PLACES.get("home");
      // Bit 2 sends the change to clients, 16 skips neighbour shape updates and 32 suppresses
      // drops.
      int flags = 2 | 16 | 32;

      // Reads the template through its saved NBT form. Each entry has a three-int "pos" relative
      // to the origin and a "state" index into the palette.
      for (Tag value : tag.m_128437_("blocks", 10))
      {
         CompoundTag block = (CompoundTag) value;
         ListTag coordinates = block.m_128437_("pos", 3);
         BlockPos pos = origin.m_7918_(coordinates.m_128763_(0), coordinates.m_128763_(1), coordinates.m_128763_(2));
         // Leaves the 4 by 3 cellar entrance strip at y 68 untouched, because sealCellar and
         // openCellar manage it.
         if (!inside(pos, 87, 68, -560, 90, 68, -558))
         {
            BlockState expected = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), palette.m_128728_(block.m_128451_("state")));
            // Only touches blocks the player has not replaced. Containers are skipped unless
            // empty, so stored items are never destroyed.
            if (!expected.m_60795_() && level.m_8055_(pos).m_60713_(expected.m_60734_()) && (!(level.m_7702_(pos) instanceof Container container) || container.m_7983_()))
            {
               if (pos.m_123342_() == 68)
               {
                  // Blocks in the tag and the two named blocks are left standing on the floor
                  // layer.
                  if (!expected.m_204336_(BlockTags.f_144274_) && !expected.m_60713_(Blocks.f_50034_) && !expected.m_60713_(Blocks.f_50359_))
                  {
                     level.m_7731_(pos, Blocks.f_50440_.m_49966_(), flags);
                  }
               }
               else if (pos.m_123342_() > 68)
               {
                  level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags);
               }
            }
         }
      }
   }

   /**
    * Retries the deferred drop sweep every 20 ticks until all chunks over the home box are ready,
    * then runs it once and cancels it.
    */
   @SubscribeEvent
   public static void settleHome(TickEvent.LevelTickEvent event)
   {
      if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level)
      {
         Long due = HOME_DEBRIS.get(level);
         if (due != null)
         {
            if (level.m_46467_() >= due)
            {
               // Rescheduled before the chunk check, so the early return below means "try again in
               // 20 ticks".
               HOME_DEBRIS.put(level, level.m_46467_() + 20L);
               AABB bounds = homeBounds(level);

               // Wait until every chunk around the home is loaded and ticking
               for (int x = Mth.m_14107_(bounds.f_82288_) >> 4; x <= Mth.m_14107_(bounds.f_82291_) >> 4; x++)
               {
                  for (int z = Mth.m_14107_(bounds.f_82290_) >> 4; z <= Mth.m_14107_(bounds.f_82293_) >> 4; z++)
                  {
                     if (!level.m_143319_(ChunkPos.m_45589_(x, z)) || !level.m_143340_(new BlockPos(x << 4, 68, z << 4)))
                     {
                        return;
                     }
                  }
               }

               // The completion key is written only after the sweep succeeds, so an unloaded world
               // keeps retrying across restarts through prepare.
               clearHomeDrops(level);
               Locations now = level.m_8895_().m_164861_(Locations::load, Locations::new, "jerry_original_places");
               now.done.m_128379_("HomeDebrisCleared", true);
               now.m_77762_();
               HOME_DEBRIS.remove(level);
            }
         }
      }
   }

   /**
    * Covers the home template box grown by one block on every side, so drops that land just
    * outside the walls are included.
    */
   private static AABB homeBounds(ServerLevel level)
   {
      Vec3i size = level.m_215082_().m_230407_(jerry.id("original/home")).orElseThrow().m_163801_();
      BlockPos origin = PLACES.get("home");
      return new AABB(origin, origin.m_121955_(size)).m_82400_(1.0);
   }

   /**
    * Removes loose item entities that look like drops of the home's own blocks. Any item type in
    * the template palette counts, except the empty item.
    */
   static void clearHomeDrops(ServerLevel level)
   {
      StructureTemplate template = level.m_215082_().m_230407_(jerry.id("original/home")).orElseThrow();
      CompoundTag structure = template.m_74618_(new CompoundTag());
      HashSet<Item> materials = new HashSet<>();

      for (Tag tag : structure.m_128437_("palette", 10))
      {
         BlockState state = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), (CompoundTag) tag);
         Item item = state.m_60734_().m_5456_();
         if (item != Items.f_41852_)
         {
            materials.add(item);
         }
      }

      for (ItemEntity item : level.m_45976_(ItemEntity.class, homeBounds(level)))
      {
         // Stacks with extra data or a custom name are kept, since they cannot be plain block
         // drops.
         if (materials.contains(item.m_32055_().m_41720_()) && !item.m_32055_().m_41782_() && !item.m_8077_())
         {
            CompoundTag data = new CompoundTag();
            item.m_7380_(data);
            // Writes the entity's save data to check for a thrower or owner. Items a player
            // dropped on purpose survive.
            if (!data.m_128403_("Thrower") && !data.m_128403_("Owner"))
            {
               item.m_146870_();
            }
         }
      }
   }

   /**
    * Records the 12 blocks of the entrance strip (x 87..90, y 68, z -560..-558) as a packed
    * position plus state, then fills them with the filler block. Nothing happens once the cellar
    * has been opened.
    */
   private static void sealCellar(ServerLevel level, Locations now)
   {
      if (!now.done.m_128471_("CellarOpen"))
      {
         ListTag cells = new ListTag();

         for (BlockPos pos : BlockPos.m_121976_(87, 68, -560, 90, 68, -558))
         {
            CompoundTag cell = new CompoundTag();
            cell.m_128356_("Pos", pos.m_121878_());
            cell.m_128365_("State", NbtUtils.m_129202_(level.m_8055_(pos)));
            cells.add(cell);
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
         }

         now.done.m_128365_("CellarSeal", cells);
         // If the story has already moved past DORMANT, the seal is undone at once. The saved
         // states are stored before this call so openCellar can restore them.
         if (intrigue.get(level.m_7654_()).stage() != intrigue.Stage.DORMANT)
         {
            openCellar(level);
         }
      }
   }

   /**
    * Restores the sealed strip and digs the access path. It runs again when RescueAccess is below
    * 4, so older worlds receive the newer digging steps.
    */
   public static void openCellar(ServerLevel level)
   {
      if (world.original(level))
      {
         Locations now = level.m_8895_().m_164861_(Locations::load, Locations::new, "jerry_original_places");
         if (!now.done.m_128471_("CellarOpen") || now.done.m_128451_("RescueAccess") < 4)
         {
            for (Tag value : now.done.m_128437_("CellarSeal", 10))
            {
               CompoundTag cell = (CompoundTag) value;
               BlockPos pos = BlockPos.m_122022_(cell.m_128454_("Pos"));
               // Restores a cell only if the filler is still there, so a block the player placed
               // over the seal is kept.
               if (level.m_8055_(pos).m_60713_(Blocks.f_50069_))
               {
                  level.m_7731_(pos, NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), cell.m_128469_("State")), 3);
               }
            }

            // Clears a 2 by 3 opening at x 88..89, y 68..70, z -559, skipping positions that hold
            // block entities.
            for (BlockPos pos : BlockPos.m_121976_(88, 68, -559, 89, 70, -559))
            {
               if (level.m_7702_(pos) == null)
               {
                  level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
               }
            }

            for (int x = 71; x <= 90; x++)
            {
               // The floor of the corridor slopes. x 71..84 stay at y 63, then it rises one per
               // block, for example x 90 gives y 69. Each column is cleared five blocks high.
               int feet = Math.max(63, x - 21);

               for (int y = feet; y < feet + 5; y++)
               {
                  BlockPos pos = new BlockPos(x, y, -559);
                  if (level.m_7702_(pos) == null)
                  {
                     // Flag 18 sends the change to clients and skips neighbour shape updates.
                     level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
                  }
               }
            }

            now.done.m_128405_("RescueAccess", 4);
            now.done.m_128379_("CellarOpen", true);
            now.m_77762_();
         }
      }
   }

   /**
    * Fills only air on the six faces of the cellar box, leaving the entrance column at x >= 88, z
    * -559, y >= 63 open, so existing walls are never replaced.
    */
   static void closeCellar(ServerLevel level)
   {
      for (BlockPos pos : BlockPos.m_121976_(45, 59, -571, 92, 68, -549))
      {
         boolean edge = pos.m_123341_() == 45 || pos.m_123341_() == 92 || pos.m_123343_() == -571 || pos.m_123343_() == -549 || pos.m_123342_() == 59 || pos.m_123342_() == 68;
         boolean entrance = pos.m_123341_() >= 88 && pos.m_123343_() == -559 && pos.m_123342_() >= 63;
         if (edge && !entrance && level.m_8055_(pos).m_60795_())
         {
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
         }
      }

      for (BlockPos pos : BlockPos.m_121976_(65, 63, -555, 67, 66, -553))
      {
         // Inside the 3x4x3 box only the centre column (66, -554) at y 63..65 stays open. Its top
         // at y 66 and all other cells are filled where they are air.
         boolean side = pos.m_123341_() != 66 || pos.m_123343_() != -554 || pos.m_123342_() == 66;
         if (side && level.m_8055_(pos).m_60795_())
         {
            level.m_7731_(pos, Blocks.f_50183_.m_49966_(), 3);
         }
      }
   }

   /**
    * True for positions inside the cellar box when the world is the original map and the playstyle
    * uses it.
    */
   public static boolean protects(ServerLevel level, BlockPos pos)
   {
      return world.original(level) && playstyle.get(level.m_7654_()).originalMap() && inside(pos, 45, 59, -571, 92, 68, -549);
   }

   /**
    * Inclusive on all six bounds. Callers pass the minimum corner first.
    */
   private static boolean inside(BlockPos pos, int x0, int y0, int z0, int x1, int y1, int z1)
   {
      return pos.m_123341_() >= x0 && pos.m_123341_() <= x1 && pos.m_123342_() >= y0 && pos.m_123342_() <= y1 && pos.m_123343_() >= z0 && pos.m_123343_() <= z1;
   }

   static boolean originalCellar(companion dog)
   {
      return dog.m_9236_() instanceof ServerLevel server && (world.original(server) && CELLAR.equals(dog.cellar));
   }

   static boolean mappedCellar(ServerLevel level, residence house)
   {
      // 576 is 24 squared, so this checks that the house door is within 24 blocks of (72, 69,
      // -558).
      return house != null && world.original(level) && playstyle.get(level.m_7654_()).story() && (playstyle.get(level.m_7654_()).originalMap() && house.door().m_123331_(new BlockPos(72, 69, -558)) <= 576.0);
   }

   /**
    * Returns CELLAR only when both marker blocks are present. Otherwise it returns null without
    * side effects.
    */
   static BlockPos claimCellar(ServerLevel level, residence house, companion dog, remains body)
   {
      if (dog != null && mappedCellar(level, house))
      {
         // Loads both chunks so the block checks below read real blocks.
         level.m_46745_(CELLAR);
         level.m_46745_(CELLAR_ENTRY);
         if (level.m_8055_(CELLAR).m_60713_(Blocks.f_50540_) && level.m_8055_(new BlockPos(71, 63, -559)).m_60713_(Blocks.f_50484_))
         {
            Vec3 resting = null;
            remains moved = null;
            // The body is moved only when it is not riding anything and no player is watching it
            // within 12 blocks. This keeps the teleport out of sight.
            if (body != null && !body.m_20159_() && level.m_6907_().stream().noneMatch(player -> discovery.watching(player, body, 12.0)))
            {
               // Centre of the block above CELLAR, raised 0.02 so the body does not start inside
               // the floor.
               Vec3 restingPlace = Vec3.m_82539_(CELLAR.m_7494_()).m_82520_(0.0, 0.02, 0.0);
               // Shifts the body's box to the resting place and moves it only if nothing collides
               // there.
               if (level.m_45756_(body, body.m_20191_().m_82383_(restingPlace.m_82546_(body.m_20182_()))))
               {
                  // The old position is passed to haunting.recordOriginal. Both values stay null
                  // when no move happened.
                  resting = body.m_20182_();
                  moved = body;
                  body.m_146884_(restingPlace);
                  body.m_20256_(Vec3.f_82478_);
                  casualties.get(level.m_7654_()).remember(body);
               }
            }

            openCellar(level);
            haunting.recordOriginal(dog, moved, resting);
            return CELLAR;
         }
         else
         {
            return null;
         }
      }
      else
      {
         return null;
      }
   }

   static BlockPos apparition(companion dog)
   {
      // The original cellar uses a fixed offset from CELLAR. Any other cellar is offset from the
      // dog's own cellar position.
      return originalCellar(dog) ? CELLAR.m_7918_(5, 1, 0) : dog.cellar.m_7918_(0, 1, -3);
   }

   /**
    * One compound tag holds every completion flag, the HomeCleanup and RescueAccess counters and
    * the CellarSeal list.
    */
   static final class Locations extends SavedData
   {
      CompoundTag done = new CompoundTag();

      static places.Locations load(CompoundTag tag)
      {
         places.Locations locations = new places.Locations();
         // Keeps a copy of the loaded tag as the live state.
         locations.done = tag.m_6426_();
         return locations;
      }

      /**
       * Ignores the passed tag and returns a copy of done, so the whole save is exactly this tag.
       */
      public CompoundTag m_7176_(CompoundTag tag)
      {
         return this.done.m_6426_();
      }
   }

   // Skips template blocks inside rooms that were already placed by an earlier step
   private static final class PreserveRooms extends StructureProcessor
   {
      /**
       * Each flag is fixed at construction from the done keys, so rooms finished later during the
       * same placement are not picked up.
       */
      private final boolean preserveHome;
      private final boolean preserveCellar;
      private final boolean preserveCavern;

      PreserveRooms(CompoundTag done, String placeId)
      {
         this.preserveHome = placeId.equals("home_ground") && done.m_128471_("home");
         this.preserveCellar = placeId.equals("home_ground") && done.m_128471_("cellar");
         this.preserveCavern = placeId.equals("catacombs") && done.m_128471_("cavern");
      }

      public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos origin, BlockPos pivot, StructureTemplate.StructureBlockInfo source, StructureTemplate.StructureBlockInfo placed, StructurePlaceSettings settings)
      {
         BlockPos position = placed.f_74675_();
         // Returning null drops the template block. Protected boxes are the home for home_ground,
         // the cellar for home_ground and the cavern for catacombs.
         return (this.preserveHome && places.inside(position, 68, 68, -564, 93, 79, -532) || this.preserveCellar && places.inside(position, 45, 59, -571, 92, 68, -549) || this.preserveCavern && places.inside(position, 24, 44, -638, 66, 64, -582))
            ? null
            : placed;
      }

      protected StructureProcessorType<?> m_6953_()
      {
         return StructureProcessorType.f_74461_;
      }
   }
}
