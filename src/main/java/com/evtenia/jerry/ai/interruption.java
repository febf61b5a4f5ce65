/*
 * Keeps a saved queue of ritual cancellations that could not be finished at once, one per dog, so
 * they survive reloads and complete when the dog is next found. remember stores a trimmed copy of
 * a pause state keyed by the dog's UUID. tick looks each dog up in its recorded dimension and
 * either hands it to apply, which calls ritual.finishCancellation, or briefly holds the dog's
 * chunk loaded. apply and forget both drop the record and release its chunk ticket. load and the
 * save method round-trip the queue under "Pending".
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class interruption extends SavedData {
   public static final String STORAGE = "jerry_ritual_cancellations";
   /**
    * One record per dog UUID; insertion order is kept, so tick and save visit records in the order
    * they were remembered.
    */
   private final Map<UUID, CompoundTag> pending = new LinkedHashMap();

   public static interruption get(MinecraftServer server) {
      // Fetches or creates the single instance from the overworld's data storage, so every
      // dimension shares one queue.
      return server.m_129783_().m_8895_().m_164861_(interruption::load, interruption::new, "jerry_ritual_cancellations");
   }

   /**
    * Does nothing when the pause state has no Dog UUID; a second call for the same dog replaces
    * the earlier record, and the dirty mark makes the change get written at the next save.
    */
   void remember(CompoundTag pauseState, boolean clearCompletion) {
      if (pauseState.m_128403_("Dog")) {
         CompoundTag record = new CompoundTag();
         record.m_128362_("Dog", pauseState.m_128342_("Dog"));
         if (pauseState.m_128403_("DogOwner")) {
            record.m_128362_("DogOwner", pauseState.m_128342_("DogOwner"));
         }

         if (pauseState.m_128441_("CapturePhase")) {
            record.m_128405_("CapturePhase", pauseState.m_128451_("CapturePhase"));
         }

         record.m_128359_("Dimension", pauseState.m_128461_("Dimension"));
         record.m_128356_("DogPos", pauseState.m_128454_("DogPos"));
         record.m_128379_("ClearCompletion", clearCompletion);
         record.m_128379_("NormalCycle", pauseState.m_128471_("NormalCycle"));
         this.pending.put(pauseState.m_128342_("Dog"), record);
         this.m_77762_();
      }
   }

   public boolean apply(companion dog) {
      // Impostor dogs and dogs outside a server level never consume a record.
      if (!dog.isImpostor() && dog.m_9236_() instanceof ServerLevel level) {
         CompoundTag record = this.pending.get(dog.m_20148_());
         if (record == null) {
            return false;
         } else {
            // The record is removed and its chunk ticket released before the owner check, so a dog
            // whose current owner differs from DogOwner loses the record without the cancellation
            // being finished.
            this.pending.remove(dog.m_20148_());
            release(level.m_7654_(), record);
            this.m_77762_();
            if (record.m_128403_("DogOwner") && !record.m_128342_("DogOwner").equals(dog.m_21805_())) {
               return false;
            }

            ritual.finishCancellation(dog, record);
            return true;
         }
      } else {
         return false;
      }
   }

   public void forget(MinecraftServer server, UUID dog) {
      CompoundTag record = this.pending.remove(dog);
      if (record != null) {
         release(server, record);
         this.m_77762_();
      }
   }

   public void tick(MinecraftServer server) {
      // Walks a copy of the values because apply removes entries from pending during the loop.
      Iterator records = (new ArrayList(this.pending.values())).iterator();

      while(true) {
         while(records.hasNext()) {
            CompoundTag record = (CompoundTag)records.next();
            ServerLevel level = level(server, record);
            // A record whose dimension does not resolve is skipped and stays queued.
            if (level != null) {
               if (level.m_8791_(record.m_128342_("Dog")) instanceof companion dog) {
                  this.apply(dog);
               } else {
                  // Keep the dog's chunk loaded for a short while so the dog can be found and restored.
                  if (!record.m_128441_("LoadUntil")) {
                     // For example, a first miss at game time 1000 sets LoadUntil to 1040; the
                     // ticket is re-added every tick until 1040, then released.
                     record.m_128356_("LoadUntil", level.m_46467_() + 40L);
                     this.m_77762_();
                  }

                  if (level.m_46467_() >= record.m_128454_("LoadUntil")) {
                     release(server, record);
                  } else {
                     BlockPos pos = BlockPos.m_122022_(record.m_128454_("DogPos"));
                     // Radius 2 and the dog position as key match what release passes, so removal
                     // finds this ticket; getChunk then loads the chunk right away.
                     level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(pos), 2, pos);
                     level.m_46865_(pos);
                  }
               }
            }
         }

         return;
      }
   }

   private static ServerLevel level(MinecraftServer server, CompoundTag record) {
      // An unparseable dimension string yields null, which callers treat as an unknown level.
      ResourceLocation id = ResourceLocation.m_135820_(record.m_128461_("Dimension"));
      return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
   }

   private static void release(MinecraftServer server, CompoundTag record) {
      ServerLevel level = level(server, record);
      if (level != null) {
         BlockPos pos = BlockPos.m_122022_(record.m_128454_("DogPos"));
         level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(pos), 2, pos);
      }
   }

   public static interruption load(CompoundTag tag) {
      interruption data = new interruption();
      // List type 10 selects compound tags; entries without a Dog UUID are dropped, and copies are
      // stored so the queue does not share tags with the loaded input.
      Iterator entries = tag.m_128437_("Pending", 10).iterator();

      while(entries.hasNext()) {
         CompoundTag record = (CompoundTag)entries.next();
         if (record.m_128403_("Dog")) {
            data.pending.put(record.m_128342_("Dog"), record.m_6426_());
         }
      }

      return data;
   }

   /**
    * Writes copies of the records, so later changes to the queue cannot alter a tag already handed
    * to the save.
    */
   public CompoundTag m_7176_(CompoundTag tag) {
      ListTag list = new ListTag();
      this.pending.values().forEach((record) -> {
         list.add(record.m_6426_());
      });
      tag.m_128365_("Pending", list);
      return tag;
   }
}
