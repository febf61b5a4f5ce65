/*
 * Builds the visit command tree: the bare literal prints a help list, and each child command
 * forwards to shared encounter trackers looked up per server, then reports the outcome. Those
 * trackers are director for visits and liberation for the rescue rift, and intrigue is only
 * checked for activity. Director calls return an empty string on success and failure text
 * otherwise, and every executor turns that into 1 or 0. Encounter kinds are registered in a loop,
 * some under new names with their enum name kept as an extra literal. Further aliases are attached
 * last by reusing executors read back from a built snapshot of the tree.
 */
package com.evtenia.jerry.ai;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Implementation of {@code /jerry visit}. */
public final class encounters {

  private encounters() {
  }

  /**
   * Returns the builder rather than a built node, so the caller can attach it under its own
   * parent; every child added below, including the late aliases, ends up in it.
   */
  public static LiteralArgumentBuilder<CommandSourceStack> root() {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("visit")
        // Only available in story mode, to permission level 2 or the single-player owner.
        .requires(source -> playstyle.get(source.m_81377_()).story()
            && (source.m_6761_(2) || source.m_81377_().m_129792_()))
        .executes(ctx -> {
          CommandSourceStack source = ctx.getSource();
          instructions.note(source, "Start a visit nearby. Jerry needs to be with you.");
          // Each pair is a subcommand and its description, printed in this order; the list is
          // written out here and not read from the registered children, so new or renamed literals
          // need an entry by hand.
          for (String[] line : new String[][] {
              {"fake", "Meet the false Jerry"},
              {"chest", "Let him look through a chest"},
              {"talk", "Let the cat meet him"},
              {"cat", "A cat comes to visit"},
              {"warning", "Find a warning"},
              {"pickles", "Meet Pickles"},
              {"rescue", "Follow Pickles through the rift"},
              {"chase", "Begin a chase"},
              {"status", "See what is happening"},
              {"stop", "End the visit"}
          }) {
            instructions.line(source, "/jerry visit " + line[0], line[1]);
          }
          return 1;
        });
    root.then(Commands.m_82127_("rescue").executes(ctx -> {
      ServerPlayer player = ctx.getSource().m_81375_();
      liberation chase = liberation.get(player.f_8924_);
      companion real = director.nearbyCompanion(player);
      // A rescue starts only when no chase, visit or intrigue is running and nearbyCompanion finds
      // a companion; any one of these blocks it with the same message.
      if (chase.active() || director.get(player.f_8924_).active()
          || intrigue.get(player.f_8924_).active() || real == null) {
        ctx.getSource().m_81352_(Component.m_237113_(
            "Finish the current encounter and bring Jerry nearby first."));
        return 0;
      }
      // Creates the impostor in the player's level; a null result ends the command with 0 and no
      // message.
      companion fake = jerry.IMPOSTOR.get().m_20615_(player.m_284548_());
      if (fake == null) {
        return 0;
      }
      // The fake takes values from the real companion, including its position, and is set to phase
      // 1 before the capture is set up.
      fake.m_7105_(true);
      fake.m_21816_(real.m_21805_());
      fake.m_146884_(real.m_20182_());
      fake.phase(1);
      // startCapture returns false when it finds no suitable ground for the rift, and the command
      // then fails with that message.
      if (!chase.startCapture(player.m_284548_(), player, real, fake)) {
        ctx.getSource().m_81352_(Component.m_237113_("There is no safe ground for the rift here."));
        return 0;
      }
      ctx.getSource().m_288197_(() -> Component.m_237113_(
          "A rift has opened nearby. Interact with it to follow Pickles."), false);
      return 1;
    }));
    root.then(Commands.m_82127_("chest").executes(ctx -> {
      ServerPlayer player = ctx.getSource().m_81375_();
      String failure = director.get(player.f_8924_).rummage(player);
      if (!failure.isEmpty()) {
        ctx.getSource().m_81352_(Component.m_237113_(failure));
        return 0;
      }
      ctx.getSource().m_288197_(() -> Component.m_237113_("Fake Jerry has noticed a chest."), false);
      return 1;
    }));
    root.then(Commands.m_82127_("talk").executes(ctx -> {
      ServerPlayer player = ctx.getSource().m_81375_();
      String failure = director.get(player.f_8924_).inspect(player, true);
      if (!failure.isEmpty()) {
        ctx.getSource().m_81352_(Component.m_237113_(failure));
        return 0;
      }
      ctx.getSource().m_288197_(() -> Component.m_237113_("A cat is approaching Fake Jerry."), false);
      return 1;
    }));
    root.then(Commands.m_82127_("status").executes(ctx -> {
      ServerPlayer player = ctx.getSource().m_81375_();
      ctx.getSource().m_288197_(() -> Component.m_237113_(
          director.get(ctx.getSource().m_81377_()).status(player)), false);
      return 1;
    }));
    root.then(Commands.m_82127_("stop").executes(ctx -> {
      director cycle = director.get(ctx.getSource().m_81377_());
      // Only an active visit is finished, while the rescue is cancelled every time; the command
      // reports success even when nothing was running.
      if (cycle.active()) {
        cycle.finish(ctx.getSource().m_81377_(), false);
      }
      liberation.get(ctx.getSource().m_81377_()).cancel(ctx.getSource().m_81377_());
      ctx.getSource().m_288197_(() -> Component.m_237113_(
          "The encounter has ended. Jerry stays with you."), false);
      return 1;
    }));
    for (eligibility.Kind kind : eligibility.Kind.values()) {
      // Kind names become literals, except that COMPANY is exposed as fake and HUNT as chase;
      // WARNING, for example, gives warning.
      String name = switch (kind) {
        case COMPANY -> "fake";
        case HUNT -> "chase";
        default -> kind.name().toLowerCase(Locale.ROOT);
      };
      LiteralCommandNode<CommandSourceStack> event = Commands.m_82127_(name)
          .executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            String failure = director.get(player.f_8924_).start(player,
                director.nearbyCompanion(player), kind, true);
            if (!failure.isEmpty()) {
              ctx.getSource().m_81352_(Component.m_237113_(failure));
              return 0;
            }
            // This switch has no default branch and must name every kind, so a new kind needs its
            // own message here before this compiles.
            String message = switch (kind) {
              case COMPANY -> "Fake Jerry is nearby.";
              case HUNT -> "Fake Jerry is coming after you.";
              case WARNING -> "A warning has appeared nearby.";
              case CAT -> "A cat is watching from nearby.";
              case PICKLES -> "Pickles has arrived.";
            };
            ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
            return 1;
          }).build();
      root.then(event);
      String legacy = kind.name().toLowerCase(Locale.ROOT);
      // The lowercase enum name becomes a second literal only when it differs, so COMPANY also
      // answers to company and HUNT to hunt, while warning is not registered twice.
      if (!name.equals(legacy)) {
        root.then(Commands.m_82127_(legacy).executes(event.getCommand()));
      }
    }
    // This snapshot is used only to read the executors of chest, talk and fake, which must already
    // be registered above; the aliases then go onto the builder, which is what gets returned.
    LiteralCommandNode<CommandSourceStack> node = root.build();
    root.then(Commands.m_82127_("rummage").executes(
        node.getChild("chest").getCommand()));
    root.then(Commands.m_82127_("inspect").executes(
        node.getChild("talk").getCommand()));
    root.then(Commands.m_82127_("cat_conversation").executes(
        node.getChild("talk").getCommand()));
    root.then(Commands.m_82127_("impostor").executes(
        node.getChild("fake").getCommand()));
    return root;
  }
}
