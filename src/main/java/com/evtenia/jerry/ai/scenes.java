/*
 * Builds the /jerry scene command tree, usable only when playstyle reports story mode. The bare
 * command and list print each chapter, status reports the current scene, arise and pickles_arise
 * start the final ritual, and a name argument jumps to a chapter. The last three also need
 * permission level 2 or the server's m_129792_ check. Work is handed to intrigue for the story, or
 * to liberation when a rescue is active; a non-empty string returned by them is sent as an error.
 */
package com.evtenia.jerry.ai;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.evtenia.jerry.entity.companion;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Commands for listing, checking and jumping to story scenes. */
public final class scenes {
	/**
	 * Thrown when the typed name matches no chapter; the message repeats the typed name.
	 */
	private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id ->
			Component.m_237113_("No scene called '" + id + "'. Use /jerry scene to choose one."));

	private scenes() {}

	public static LiteralArgumentBuilder<CommandSourceStack> root() {
		var command = Commands.m_82127_("scene")
				.requires(source -> playstyle.get(source.m_81377_()).story())
				.executes(context -> list(context.getSource()))
				.then(Commands.m_82127_("list").executes(context -> list(context.getSource())))
				.then(Commands.m_82127_("status").executes(context -> {
					var story = intrigue.get(context.getSource().m_81377_());
					var rescue = liberation.get(context.getSource().m_81377_());
					// A contained rescue phase overrides the story's own scene name.
					String scene = rescue.phase().equals("contained")
							? chapter.CONTAINED.title() : story.sceneName();
					context.getSource().m_288197_(() -> Component.m_237113_("Current scene: "
							+ scene), false);
					return com.mojang.brigadier.Command.SINGLE_SUCCESS;
				}));
		command.then(Commands.m_82127_("arise")
				.requires(source -> source.m_6761_(2) || source.m_81377_().m_129792_())
				.executes(context -> startArise(context.getSource())));
		// Runs the same handler as arise.
		command.then(Commands.m_82127_("pickles_arise")
				.requires(source -> source.m_6761_(2) || source.m_81377_().m_129792_())
				.executes(context -> startArise(context.getSource())));
		command.then(Commands.m_82129_("name",
				StringArgumentType.word())
				.requires(source -> source.m_6761_(2) || source.m_81377_().m_129792_())
				.suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
						Arrays.stream(chapter.values()).map(chapter::id), builder))
				.executes(context -> {
					String name = StringArgumentType.getString(context, "name");
					chapter chosen = chapter.named(name);
					if (chosen == null) throw UNKNOWN.create(name);
					return start(context.getSource(), chosen);
				}));
		return command;
	}

	private static int list(CommandSourceStack source) {
		instructions.note(source, "Choose a moment in the story. These shortcuts skip ahead.");
		for (chapter scene : chapter.values()) {
			instructions.line(source, "/jerry scene " + scene.id(), scene.title());
		}
		instructions.line(source, "/jerry scene arise", "Mr. Pickles enters the final ritual");
		return 1;
	}

	/**
	 * An active rescue resumes its arise step; otherwise the story starts it with the player's
	 * companion, or else the nearest non-impostor companion belonging to the player inside the
	 * player's bounding box grown by 48.
	 */
	private static int startArise(CommandSourceStack source) throws CommandSyntaxException {
		// Only a player source gets past this call; others end the command with a
		// CommandSyntaxException, which both handlers declare.
		ServerPlayer player = source.m_81375_();
		var rescue = liberation.get(player.f_8924_);
		String failure = "";
		// An empty failure string means success.
		if (rescue.active()) failure = rescue.resumeArise(player);
		else {
			var story = intrigue.get(player.f_8924_);
			var dog = story.companion(player);
			if (dog == null) {
				dog = player.m_284548_().m_6443_(companion.class,
						player.m_20191_().m_82400_(48), candidate -> !candidate.isImpostor()
								&& candidate.belongsToPlayer(player)).stream()
						.min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
			}
			if (dog == null) failure = "Jerry is not nearby.";
			else failure = story.startArise(player, dog);
		}
		// Failure sends the message as an error and returns 0; success returns 1.
		if (!failure.isEmpty()) { source.m_81352_(Component.m_237113_(failure)); return 0; }
		return 1;
	}

	/**
	 * CONTAINED during an active rescue resumes the caged step instead of starting the scene;
	 * other cases need a companion, found the same way as in startArise.
	 */
	private static int start(CommandSourceStack source, chapter scene)
			throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		var story = intrigue.get(player.f_8924_);
		if (scene == chapter.CONTAINED && liberation.get(player.f_8924_).active()) {
			String failure = liberation.get(player.f_8924_).resumeCaged(player);
			if (!failure.isEmpty()) {
				source.m_81352_(Component.m_237113_(failure));
				return 0;
			}
			source.m_288197_(() -> Component.m_237113_(scene.title() + "."), false);
			return 1;
		}
		var dog = story.companion(player);
		if (dog == null) {
			dog = player.m_284548_().m_6443_(companion.class,
					player.m_20191_().m_82400_(48), candidate -> !candidate.isImpostor()
							&& candidate.belongsToPlayer(player)).stream()
					.min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
		}
		String failure = dog == null ? "Jerry is not nearby." : story.startScene(player, dog, scene);
		if (!failure.isEmpty()) {
			source.m_81352_(Component.m_237113_(failure));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_(scene.title()
				+ (scene == chapter.FISHING ? ". Take Jerry to nearby salmon in the water." : ".")), false);
		return 1;
	}
}
