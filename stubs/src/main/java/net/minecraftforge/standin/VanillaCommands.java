// Stand-in launcher: the vanilla commands the mod's jobs touch (/give, /gamemode, /tp, /time, /summon, /setblock, /kill, /seed, /save-all), as plain operator commands.
package net.minecraftforge.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class VanillaCommands {
    private static final SimpleCommandExceptionType NO_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType EXPECTED =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a value"));
    private static final SimpleCommandExceptionType NO_ITEM =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown item"));
    private static final SimpleCommandExceptionType BAD_MODE =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown game mode"));
    private static final SimpleCommandExceptionType BAD_NUMBER =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a number"));
    private static final SimpleCommandExceptionType NO_BLOCK =
            new SimpleCommandExceptionType(new LiteralMessage("Could not set the block"));
    private static final SimpleCommandExceptionType NO_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));
    // The game's generic kill damage (/kill), tagged as bypassing invulnerability.
    private static final DamageType GENERIC_KILL = new DamageType("genericKill");

    static {
        DamageTypeTags.f_268738_.add(GENERIC_KILL);
    }

    private static final SimpleCommandExceptionType BAD_TIME =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid time"));

    private VanillaCommands() {
    }

    // One word up to the next space (item ids with their namespace, player names, selectors, ~ coordinates).
    private static final class Token implements ArgumentType<String> {
        @Override
        public String parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            if (reader.getCursor() == start) throw EXPECTED.createWithContext(reader);
            return reader.getString().substring(start, reader.getCursor());
        }
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", new Token())
                        .then(Commands.m_82129_("item", new Token())
                                .executes(c -> give(c, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("gamemode", new Token())
                        .executes(c -> gamemode(c, List.of(c.getSource().m_81375_())))
                        .then(Commands.m_82129_("target", new Token())
                                .executes(c -> gamemode(c, players(c, c.getArgument("target", String.class)))))));
        dispatcher.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("x", new Token())
                        .executes(VanillaCommands::teleportToPlayer)
                        .then(Commands.m_82129_("y", new Token())
                                .then(Commands.m_82129_("z", new Token())
                                        .executes(VanillaCommands::teleportToPosition)))));
        dispatcher.register(Commands.m_82127_("time").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("time", new Token())
                        .executes(c -> setTime(c, timeOfDay(c.getArgument("time", String.class))))))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                        .executes(c -> addTime(c, IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.m_82127_("query").then(Commands.m_82129_("what", new Token())
                        .executes(VanillaCommands::queryTime))));
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", new Token())
                        .executes(c -> summon(c, c.getSource().m_81371_()))
                        .then(Commands.m_82129_("x", new Token()).then(Commands.m_82129_("y", new Token())
                                .then(Commands.m_82129_("z", new Token()).executes(c -> summon(c, position(c))))))));
        dispatcher.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("x", new Token()).then(Commands.m_82129_("y", new Token())
                        .then(Commands.m_82129_("z", new Token()).then(Commands.m_82129_("block", new Token())
                                .executes(VanillaCommands::setBlock))))));
        dispatcher.register(Commands.m_82127_("seed").executes(VanillaCommands::seed));
        dispatcher.register(Commands.m_82127_("save-all").requires(s -> s.m_6761_(4)).executes(VanillaCommands::saveAll));
        dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(c -> kill(c, List.of(c.getSource().m_81375_())))
                .then(Commands.m_82129_("targets", new Token())
                        .executes(c -> kill(c, players(c, c.getArgument("targets", String.class))))));
    }

    // The players a name or selector names: @s the source, @p / @a every player here (one, in single player).
    private static List<ServerPlayer> players(CommandContext<CommandSourceStack> c, String who) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        if (who.equals("@s")) return List.of(source.m_81375_());
        List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        if (who.equals("@a") || who.equals("@p")) {
            if (all.isEmpty()) throw NO_PLAYER.create();
            return who.equals("@p") ? all.subList(0, 1) : all;
        }
        ServerPlayer named = source.m_81377_().m_6846_().m_11255_(who);
        if (named == null) throw NO_PLAYER.create();
        return List.of(named);
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        String id = c.getArgument("item", String.class);
        ResourceLocation key = new ResourceLocation(id);
        if (!BuiltInRegistries.f_257033_.containsKey(key)) throw NO_ITEM.create();
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        List<ServerPlayer> targets = players(c, c.getArgument("targets", String.class));
        for (ServerPlayer player : targets) player.m_36356_(new ItemStack(item, count));
        // The game names the item by its display name in this message; this stub shows the
        // registry id instead, as in [minecraft:diamond].
        String name = targets.size() == 1 ? targets.get(0).m_36316_().getName() : targets.size() + " players";
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + key + "] to " + name), true);
        return targets.size();
    }

    private static int gamemode(CommandContext<CommandSourceStack> c, List<ServerPlayer> targets) throws CommandSyntaxException {
        GameType mode;
        try {
            // The game accepts only the lowercase mode words, while any letter case parses here,
            // so CREATIVE also works.
            mode = GameType.valueOf(c.getArgument("gamemode", String.class).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw BAD_MODE.create();
        }
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (!player.m_143403_(mode)) continue;
            changed++;
            String modeName = mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT);
            // The game says "Set own game mode" when the target is the source; this stub always
            // uses the named form.
            c.getSource().m_288197_(() -> Component.m_237113_("Set " + player.m_36316_().getName()
                    + "'s game mode to " + modeName + " Mode"), true);
        }
        return changed;
    }

    private static int teleportToPlayer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer self = c.getSource().m_81375_();
        ServerPlayer target = players(c, c.getArgument("x", String.class)).get(0);
        return teleport(c, self, target.m_20182_());
    }

    private static int teleportToPosition(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return teleport(c, c.getSource().m_81375_(), position(c));
    }

    private static int teleport(CommandContext<CommandSourceStack> c, ServerPlayer player, Vec3 to) {
        // The player is moved within its current level only, whereas the game's /tp to another
        // player also crosses dimensions.
        player.f_8906_.m_9774_(to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
        c.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f",
                player.m_36316_().getName(), to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return 1;
    }

    // A new entity of the type at the position (the source's own by default); its id is shown for the console verbs.
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 at) throws CommandSyntaxException {
        String id = c.getArgument("entity", String.class);
        ResourceLocation key = new ResourceLocation(id);
        EntityType<?> type = BuiltInRegistries.f_256780_.containsKey(key) ? BuiltInRegistries.f_256780_.m_7745_(key) : null;
        ServerLevel level = c.getSource().m_81372_();
        // Unlike the game, a mob summoned here skips its spawn setup (finalizeSpawn), so it gets
        // no default equipment or variant.
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) throw NO_ENTITY.create();
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        if (!level.m_7967_(entity)) throw NO_ENTITY.create();
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_7755_().getString()
                + " (id " + entity.m_19879_() + ")"), true);
        return 1;
    }

    // Puts the block's default state at the position, as the game's /setblock does (the block's own placing runs).
    private static int setBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPos.m_274446_(position(c));
        String id = c.getArgument("block", String.class);
        ResourceLocation key = new ResourceLocation(id);
        if (!BuiltInRegistries.f_256975_.containsKey(key)) throw NO_BLOCK.create();
        if (!c.getSource().m_81372_().m_7731_(pos, BuiltInRegistries.f_256975_.m_7745_(key).m_49966_(), 3))
            throw NO_BLOCK.create();
        c.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    // Kills the players as the game's /kill does: damage of the generic kill type, which bypasses invulnerability.
    private static int kill(CommandContext<CommandSourceStack> c, List<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            player.m_6469_(new DamageSource(GENERIC_KILL), Float.MAX_VALUE);
            c.getSource().m_288197_(() -> Component.m_237113_("Killed " + player.m_36316_().getName()), true);
        }
        return targets.size();
    }

    // The seed of the source's level, as the game's /seed shows it.
    private static int seed(CommandContext<CommandSourceStack> c) {
        // No permission is checked here, while the game requires level 2 for /seed on a dedicated
        // server.
        long seed = c.getSource().m_81372_().getSeed();
        c.getSource().m_288197_(() -> Component.m_237113_("Seed: [" + seed + "]"), false);
        return (int) seed;
    }

    // Saves the world: players, each level's blocks and entities, and its saved data.
    private static int saveAll(CommandContext<CommandSourceStack> c) {
        c.getSource().m_288197_(() -> Component.m_237113_("Saving the game (this may take a moment!)"), true);
        WorldSave.saveAll(c.getSource().m_81377_());
        c.getSource().m_288197_(() -> Component.m_237113_("Saved the game"), true);
        return 1;
    }

    // The x, y and z arguments, each a number or relative to the source's position.
    private static Vec3 position(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Vec3 from = c.getSource().m_81371_();
        return new Vec3(coordinate(c.getArgument("x", String.class), from.f_82479_),
                coordinate(c.getArgument("y", String.class), from.f_82480_),
                coordinate(c.getArgument("z", String.class), from.f_82481_));
    }

    // A number, or ~ / ~n relative to base.
    static double coordinate(String text, double base) throws CommandSyntaxException {
        try {
            // The game centers a plain integer x or z on its block for /tp and /summon (10 becomes
            // 10.5); here 10 stays 10.0. Local ^ coordinates fail here with "Expected a number".
            if (text.startsWith("~")) return base + (text.length() == 1 ? 0.0D : Double.parseDouble(text.substring(1)));
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw BAD_NUMBER.create();
        }
    }

    private static int timeOfDay(String text) throws CommandSyntaxException {
        switch (text) {
            case "day": return 1000;
            case "noon": return 6000;
            case "night": return 13000;
            case "midnight": return 18000;
            default:
                try {
                    // The game's time argument also takes d, s and t suffixes (1d is 24000 ticks);
                    // here only plain ticks or the four names parse.
                    int ticks = Integer.parseInt(text);
                    if (ticks >= 0) return ticks;
                } catch (NumberFormatException ignored) {
                }
                throw BAD_TIME.create();
        }
    }

    private static int setTime(CommandContext<CommandSourceStack> c, int time) {
        for (ServerLevel level : c.getSource().m_81377_().m_129785_()) level.m_8615_(time);
        c.getSource().m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
        // The game returns the day time modulo 24000; this returns the value given, so set 30000
        // yields 30000 rather than 6000.
        return time;
    }

    private static int addTime(CommandContext<CommandSourceStack> c, int ticks) {
        long time = 0;
        for (ServerLevel level : c.getSource().m_81377_().m_129785_()) {
            level.m_8615_(level.m_46468_() + ticks);
            time = level.m_46468_();
        }
        long shown = time % 24000L;
        c.getSource().m_288197_(() -> Component.m_237113_("Set the time to " + shown), true);
        return (int) shown;
    }

    private static int queryTime(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerLevel level = c.getSource().m_81372_();
        long value;
        switch (c.getArgument("what", String.class)) {
            case "daytime": value = level.m_46468_() % 24000L; break;
            case "gametime": value = level.m_46467_() % Integer.MAX_VALUE; break;
            case "day": value = level.m_46468_() / 24000L % Integer.MAX_VALUE; break;
            default: throw BAD_TIME.create();
        }
        c.getSource().m_288197_(() -> Component.m_237113_("The time is " + value), false);
        return (int) value;
    }
}
