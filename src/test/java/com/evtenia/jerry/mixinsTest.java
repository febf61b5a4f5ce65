package com.evtenia.jerry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The mod's mixins as the launcher applies them: one game in an original save (marked as holding the opening
// terrain) for seed, rebuild, lens and blood; a chest the client frame draws for lid.
class mixinsTest {
    private static final long FIXED_SEED = 1447934686274919790L;
    private static Path save;
    private static List<String> out;

    @BeforeAll
    static void play() throws Exception {
        Path dir = Files.createTempDirectory("jerry-mixins");
        save = dir.resolve("saves").resolve("world");
        Files.createDirectories(save);
        Files.writeString(save.resolve("opening-installed"), "opening-1\n");
        out = game.play(dir, "/seed", ".break 40 63 40", "/save-all",
                ".travel jerry:pickles_domain", ".wait 1", ".look", ".travel minecraft:overworld", ".wait 1", ".look",
                ".click Normal Mode", ".wait 220", "/gamemode survival", "/kill", ".wait 14", ".look",
                ".wait 100", ".quit");
    }

    private static List<String> cameras() {
        return out.stream().filter(l -> l.startsWith("[look] camera at ")).toList();
    }

    @Test
    void seed() {
        assertEquals("[chat] Seed: [" + FIXED_SEED + "]", game.line(out, "[chat] Seed:"), String.join("\n", out));
    }

    @Test
    void rebuild() throws Exception {
        // the broken block's chunk is recorded by rebirth.changed and saved with /save-all (in a save of its own:
        // the game above ends in a rebirth that clears the record, and its stop saves that)
        Path own = Files.createTempDirectory("jerry-mixins");
        Path world = Files.createDirectories(own.resolve("saves").resolve("world"));
        Files.writeString(world.resolve("opening-installed"), "opening-1\n");
        game.play(own, ".break 40 63 40", "/save-all", ".quit");
        CompoundTag data = NbtIo.readCompressed(world.resolve("data").resolve("jerry_rebirth.dat").toFile()).m_128469_("data");
        long chunk = ChunkPos.m_45589_(40 >> 4, 40 >> 4);
        assertTrue(java.util.Arrays.stream(data.m_128467_("Changed")).anyMatch(key -> key == chunk));
    }

    @Test
    void lens() {
        // eyes at 64 + 1.62; the collapse after the death pulls the camera down
        double y = Double.parseDouble(cameras().get(2).split(" ")[4]);
        assertTrue(y < 64.5, cameras().get(2));
    }

    @Test
    void blood() {
        assertTrue(cameras().get(0).endsWith("water #9B101B"), cameras().get(0));
        assertTrue(cameras().get(1).endsWith("water #3F76E4"), cameras().get(1));
    }

    @Test
    void lid() {
        // the client frame draws a placed chest through the chest renderer, which asks its openness (through the
        // mixin): no companion hides in it, so the lid stays shut
        List<String> drawn = game.play("/setblock 2 64 0 minecraft:chest", ".wait 1", ".look", ".quit");
        assertNotNull(game.line(drawn, "[look] block minecraft:chest at 2 64 0 lid=0.00"), String.join("\n", drawn));
    }
}
