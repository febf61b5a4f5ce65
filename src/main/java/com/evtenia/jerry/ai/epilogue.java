/*
 * Keeps one server-wide record of the story ending as saved data, loaded or created under DATA. A
 * rescue reaches resolve, which tests the rescue tag with resolved and stores it through record
 * only if no ending is stored yet. On that first recording every online player is passed to
 * announce. close completes the record without a rescue tag, and announce copies the ending's id
 * into each player's persisted data so each player notes the same ending only once.
 */
package com.evtenia.jerry.ai;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Final post-credits state for Story Mode. */
public final class epilogue extends SavedData {

  static final String DATA = "jerry_story_ending";
  static final String NOTICE = "JerryStoryEnding";
  private CompoundTag data = new CompoundTag();

  public static epilogue get(MinecraftServer server) {
    return server.m_129783_().m_8895_().m_164861_(
        epilogue::load, epilogue::new, DATA);
  }

  public static epilogue load(CompoundTag tag) {
    epilogue ending = new epilogue();
    ending.data = tag.m_6426_();
    return ending;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    return data.m_6426_();
  }

  /**
   * Needs both the flag and an ending id; record and close always set the two together.
   */
  public boolean complete() {
    return (data.m_128471_("Completed") && data.m_128403_("Rescue"));
  }

  /** Whether story mode is on and the server's ending has been recorded. */
  public static boolean finished(MinecraftServer server) {
    return playstyle.get(server).story() && get(server).complete();
  }

  /**
   * Every check must hold: distinct real and fake ids, the rescued, source-closed, banished and
   * settled flags, phase finished, and at least 200 banish ticks, so a tag with 199 ticks is not
   * yet resolved.
   */
  static boolean resolved(CompoundTag rescue) {
    return (rescue.m_128403_("Token") && rescue.m_128403_("Real")
        && rescue.m_128403_("Fake") && !rescue.m_128342_("Real").equals(
            rescue.m_128342_("Fake")) && rescue.m_128471_("Rescued")
            && rescue.m_128471_("SourceClosed") && rescue.m_128461_("Phase").equals(
            "finished") && rescue.m_128471_("Banished") && rescue.m_128471_("Settled")
            && rescue.m_128451_("BanishTicks") >= 200);
  }

  static void resolve(MinecraftServer server, CompoundTag rescue) {
    if (!playstyle.get(server).story()) {
      return;
    }
    epilogue ending = get(server);
    // record returns false when an ending is already stored or the rescue is unresolved, so
    // players are announced to only on the first recording.
    if (!ending.record(rescue, server.m_129783_().m_46467_())) {
      return;
    }
    for (ServerLevel level : server.m_129785_()) {
      // Each level's player list is copied first, so announcing iterates a fixed snapshot.
      for (var player : List.copyOf(level.m_6907_())) {
        ending.announce(player);
      }
    }
  }

  /** Records the completed saga once; another rescue cannot overwrite it. */
  boolean record(CompoundTag rescue, long time) {
    if (complete() || !resolved(rescue)) {
      return false;
    }
    data.m_128379_("Completed", true);
    data.m_128362_("Rescue", rescue.m_128342_("Token"));
    data.m_128362_("Real", rescue.m_128342_("Real"));
    data.m_128362_("Fake", rescue.m_128342_("Fake"));
    data.m_128356_("CompletedAt", time);
    data.m_128359_("Source", rescue.m_128461_("Source"));
    m_77762_();
    return true;
  }

  /** Marks the saga complete without a rescue record, naming the given source. */
  public static void close(MinecraftServer server, String source) {
    epilogue ending = get(server);
    if (ending.complete()) {
      return;
    }
    ending.data.m_128379_("Completed", true);
    // A fresh random id serves as the ending's id, so complete() holds and announce has an id to
    // compare against.
    ending.data.m_128362_("Rescue", UUID.randomUUID());
    ending.data.m_128356_("CompletedAt", server.m_129783_().m_46467_());
    ending.data.m_128359_("Source", source);
    ending.m_77762_();
  }

  /** Stores the current ending's id in the player's persisted data, once per ending. */
  public void announce(ServerPlayer player) {
    if (!playstyle.get(player.f_8924_).story() || !complete()) {
      return;
    }
    CompoundTag memory = player.getPersistentData().m_128469_(
        "PlayerPersisted");
    UUID rescue = data.m_128342_("Rescue");
    // Returns early when the player already holds this ending's id; a different stored id is
    // overwritten.
    if (memory.m_128403_(NOTICE) && memory.m_128342_(NOTICE).equals(rescue)) {
      return;
    }
    memory.m_128362_(NOTICE, rescue);
    // Writing the tag back keeps the change even when the read returned a tag that was not yet
    // stored.
    player.getPersistentData().m_128365_("PlayerPersisted", memory);
  }
}
