package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evtenia.jerry.ai.ballot;
import com.evtenia.jerry.ai.bedtime;
import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.ai.playstyle;
import com.evtenia.jerry.ai.residence;
import com.evtenia.jerry.entity.companion;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

// The Forge event handlers as played (taming into Jerry and Tom, protected places, candle clicks, admission,
// death and respawn, Jerry's recall, the anti-cheat referee, double-speed days, the crawl key), and the rules
// they rest on (protection, bed straightening, the taming gate, damage and clone) through the game bus.
class hooksTest {
    // Plays the lines in a fresh game whose world has these server config lines.
    private static List<String> play(String config, String... lines) throws IOException {
        Path dir = Files.createTempDirectory("jerry-game");
        Path file = dir.resolve("saves/world/serverconfig/jerry-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        return game.play(dir, lines);
    }

    private static List<String> lines(Object... parts) {
        List<String> all = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof List<?> many) many.forEach(line -> all.add((String) line));
            else all.add((String) part);
        }
        return all;
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    // Bones offered one after another to the nearest wolf: one in three tames it.
    private static final List<String> BONES = Collections.nCopies(25, ".use entity wolf");

    @Test
    void tamedWolvesBecomeJerryThenTomWhileStoryDaysRunTwiceAsFastAndTheCrawlKeyLowersThePlayer() throws IOException {
        List<String> out = play("", lines("/jerry mode story", ".wait 220",
                "/summon wolf 1 64 1", ".give bone 64", BONES, ".wait 40", ".look",
                "/summon wolf 1 64 1", ".give bone 64", BONES, ".wait 40", ".look",
                "/time query daytime", ".wait 100", "/time query daytime",
                ".key key.jerry.crouch down", ".wait 5", ".look", ".key key.jerry.crouch up", ".wait 5", ".look",
                ".travel jerry:pickles_domain", ".wait 60", ".look", ".quit").toArray(String[]::new));
        String all = String.join("\n", out);
        assertTrue(has(out, "jerry:jerry \"Jerry\"") && has(out, "owner=Dev"), all);
        assertTrue(out.stream().anyMatch(l -> l.contains("jerry:tom \"Tom\"") && l.contains("owner=Dev tamed=yes")), all);
        List<Long> times = out.stream().filter(l -> l.startsWith("[chat] The time is "))
                .map(l -> Long.parseLong(l.substring("[chat] The time is ".length()))).toList();
        assertEquals(2, times.size(), all);
        assertEquals(200L, times.get(1) - times.get(0), all);
        List<String> you = out.stream().filter(l -> l.startsWith("[look] ") && l.endsWith("(you)")).toList();
        assertTrue(you.get(you.size() - 3).contains("pose=swimming"), all);
        assertFalse(you.get(you.size() - 2).contains("pose="), all);
        // After a change of dimension Jerry is recalled to the player.
        List<String> there = out.subList(out.lastIndexOf(you.get(you.size() - 1)), out.size());
        assertTrue(there.stream().anyMatch(l -> l.contains("jerry:jerry \"Jerry\"") && l.contains("owner=Dev")), all);
    }

    @Test
    void storyPlacesRefuseBreaksPlacementsPistonsAndBlastsAndTheDomainKeepsPlayersAlive() throws IOException {
        List<String> out = play("", "/jerry mode normal", ".wait 220",
                ".travel jerry:pickles_domain",
                ".break 2100 63 100", ".break 5 63 5", ".explode 2100 63 100 1", ".piston 2100 62 100 up",
                ".give torch 2", ".use block 2100 63 100", "/kill", ".look",
                ".travel jerry:catacombs", ".break 0 63 0", ".explode 0 63 0 1",
                ".travel minecraft:overworld", ".break 1 63 1", ".use block 2 63 2", ".piston 3 62 3 up",
                "/kill", ".wait 200", ".look",
                "/summon jerry:fake_jerry 3 64 3", "/summon jerry:jerry 4 64 4", ".quit");
        String all = String.join("\n", out);
        assertTrue(has(out, "[block] minecraft:grass_block at 2100 63 100 stays"), all);
        assertTrue(has(out, "[block] broke minecraft:grass_block at 5 63 5"), all);
        assertTrue(has(out, "[block] explosion at 2100 63 100 destroyed 0 blocks"), all);
        assertTrue(has(out, "[block] piston at 2100 62 100 did not move"), all);
        assertTrue(has(out, "[block] minecraft:torch not placed"), all);
        assertTrue(has(out, "[block] minecraft:grass_block at 0 63 0 stays"), all);
        assertTrue(has(out, "[block] explosion at 0 63 0 destroyed 0 blocks"), all);
        assertTrue(has(out, "[block] broke minecraft:grass_block at 1 63 1"), all);
        assertTrue(has(out, "[block] minecraft:torch placed"), all);
        assertTrue(has(out, "[block] piston at 3 62 3 pushed"), all);
        // In the domain the kill is refused; in the overworld the death starts the demise and the rebirth.
        String killed = out.get(out.indexOf(out.stream().filter(l -> l.startsWith("[chat] Killed Dev")).findFirst().orElseThrow()) + 1);
        assertFalse(killed.contains("pose=dying"), all);
        assertTrue(has(out, "[sound] jerry:rebirth"), all);
        assertFalse(out.stream().anyMatch(l -> l.endsWith("(you)") && l.contains("pose=dying")), all);
        // A loaded impostor nobody holds is refused; a real Jerry is admitted.
        assertTrue(has(out, "[chat] Unable to summon entity"), all);
        assertTrue(has(out, "[chat] Summoned new entity.jerry.jerry"), all);
        // The original-map setup stops where the opening world is absent.
        assertTrue(has(out, "Terrain must be installed before the world is loaded"), all);
    }

    @Test
    void duringTheRescueABoneOfferedAtALitCandleOpensTheWay() throws IOException {
        List<String> out = play("", lines("/jerry mode story", ".wait 220",
                "/summon wolf 1 64 1", ".give bone 64", BONES, ".wait 40",
                "/jerry visit rescue", ".wait 20", ".give candle", ".use block 4 63 0",
                ".give flint_and_steel", ".use block 4 64 0", ".give bone 5", ".use block 4 64 0", ".look",
                ".wait 60", "/jerry visit status", ".quit").toArray(String[]::new));
        String all = String.join("\n", out);
        assertTrue(has(out, "[chat] Put a bone in the ritual"), all);
        assertTrue(has(out, "[look] inventory: 0=minecraft:bone x4"), all);
        // Forty ticks after the bone lies by the lit candle the ritual is ready.
        assertTrue(has(out, "[chat] The way is open."), all);
    }

    @Test
    void withoutDeathResetsWorldThePlayerDiesAndRespawns() throws IOException {
        List<String> out = play("deathResetsWorld = false\n", "/jerry mode normal", ".wait 220",
                ".tp 20 64 20", "/kill", ".look", ".respawn", ".look", ".quit");
        String all = String.join("\n", out);
        assertNull(game.line(out, "[sound] jerry:rebirth"), all);
        List<String> you = out.stream().filter(l -> l.startsWith("[look] ") && l.endsWith("(you)")).toList();
        assertTrue(you.get(0).contains("at 20.0 64.0 20.0") && you.get(0).contains("pose=dying"), all);
        assertTrue(you.get(1).contains("at 0.5 64.0 0.5") && !you.get(1).contains("pose="), all);
    }

    @Test
    void afterTheGraceTimeCheatsAreCancelledAndPunished() throws IOException {
        List<String> out = play("cheatGraceMinutes = 0\n", "/gamemode creative", "/gamemode survival", "/give @s bone",
                "/jerry mode normal", ".wait 220", "/give @s bone", "/gamemode creative", ".wait 100", ".quit");
        String all = String.join("\n", out);
        // Before a mode is chosen nobody watches; afterwards both commands are refused and Mr. Pickles comes.
        assertEquals(1, out.stream().filter(l -> l.contains("game mode to Creative Mode")).count(), all);
        assertEquals(1, out.stream().filter(l -> l.startsWith("[chat] Gave 1 [minecraft:bone]")).count(), all);
        assertNotNull(game.line(out, "[sound] jerry:cheating"), all);
    }

    // --- the rules the handlers rest on, through the game bus as Forge posts the events ---

    @Test
    void protectionTamingDamageAndCloneRules() throws Throwable {
        game.play(".quit");
        game.inGame(inGame.class, "rules");
    }

    // Runs inside the game's class loader, where the loaded mod's handlers are on the game bus.
    public static final class inGame {
        private record World(MinecraftServer server, ServerLevel overworld, ServerLevel domain, ServerPlayer player) {
        }

        // A server of its own with an overworld and the domain, and one player; the mod is loaded by a first game.
        private static World world() throws IOException {
            MinecraftServer server = new MinecraftServer(Files.createTempDirectory("jerry-rules"), true);
            WorldOptions options = new WorldOptions(1L, false, false);
            ServerLevel overworld = new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD, options, null);
            ServerLevel cavern = new ServerLevel(server, domain.DIMENSION, DimensionType.OVERWORLD, options, null);
            server.addLevel(overworld);
            server.addLevel(cavern);
            ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(java.util.UUID.randomUUID(), "Dev"));
            server.m_6846_().add(player);
            overworld.m_7967_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return new World(server, overworld, cavern, player);
        }

        private static boolean breakRefused(ServerLevel level, BlockPos pos, ServerPlayer player) {
            return MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player));
        }

        private static void decide(World world, ballot.Mode mode) {
            playstyle.get(world.server()).vote(world.player(), mode);
            for (int i = 0; i < 220; i++) world.server().nextTick();
            playstyle.get(world.server()).tick(world.server());
        }

        public static void rules() throws IOException {
            World world = world();
            ServerLevel level = world.overworld();
            ServerPlayer player = world.player();

            // The domain protects inside its bounds only, and only in its own dimension.
            assertTrue(breakRefused(world.domain(), new BlockPos(2100, 63, 100), player));
            assertFalse(breakRefused(world.domain(), new BlockPos(5, 63, 5), player));
            assertFalse(breakRefused(level, new BlockPos(2100, 63, 100), player));

            // A bed Jerry disturbed protects itself and its floor until it is straightened with a right click.
            BlockState bed = Blocks.WHITE_BED.m_49966_().m_61124_(BedBlock.f_54117_, Direction.NORTH);
            BlockPos head = new BlockPos(10, 64, 4);
            BlockPos foot = head.m_121945_(Direction.SOUTH);
            level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
            level.m_7731_(foot, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            bedtime.damage(level, new residence(head, head, head, head, head, head, "minecraft:overworld"));
            assertTrue(breakRefused(level, foot, player));
            assertTrue(breakRefused(level, head.m_7495_(), player));
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, head, Direction.UP);
            assertTrue(MinecraftForge.EVENT_BUS.post(click));
            assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
            assertFalse(breakRefused(level, foot, player));
            assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, head, Direction.UP)));

            // The taming gate: no wolf takes a bone before the mode is chosen; in Normal Mode it may.
            Wolf wolf = EntityType.f_20499_.m_20615_(level);
            wolf.m_7678_(1, 64, 1, 0, 0);
            level.m_7967_(wolf);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42500_, 8));
            PlayerInteractEvent.EntityInteract offer = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, wolf);
            assertTrue(MinecraftForge.EVENT_BUS.post(offer));
            assertEquals(InteractionResult.FAIL, offer.getCancellationResult());
            decide(world, ballot.Mode.NORMAL);
            assertTrue(playstyle.get(world.server()).normal());
            assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, wolf)));

            // Damage rules: hits are halved (damageTaken 0.5) unless they bypass invulnerability; hits on Jerry never land.
            player.m_21153_(20.0F);
            player.m_6469_(level.m_269111_().m_269333_(wolf), 8.0F);
            assertEquals(16.0F, player.m_21223_(), 0.001F);
            DamageType kill = new DamageType("outOfWorld");
            DamageTypeTags.f_268738_.add(kill);
            player.f_19802_ = 0;
            player.m_6469_(new DamageSource(kill), 8.0F);
            assertEquals(8.0F, player.m_21223_(), 0.001F);
            companion dog = jerry.JERRY.get().m_20615_(level);
            dog.m_7678_(2, 64, 2, 0, 0);
            level.m_7967_(dog);
            assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, dog)));

            // A clone keeps PlayerPersisted (the adoption flags); an original without it gives nothing.
            CompoundTag persisted = new CompoundTag();
            persisted.m_128379_("JerryAdopted", true);
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            ServerPlayer copy = new ServerPlayer(world.server(), level, player.m_36316_());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(copy, player, true));
            assertTrue(copy.getPersistentData().m_128469_("PlayerPersisted").m_128471_("JerryAdopted"));
            ServerPlayer second = new ServerPlayer(world.server(), level, player.m_36316_());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(second, new ServerPlayer(world.server(), level, player.m_36316_()), true));
            assertFalse(second.getPersistentData().m_128441_("PlayerPersisted"));
        }
    }
}
