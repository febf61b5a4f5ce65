package com.evtenia.jerry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.evtenia.jerry.game;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.broadcast;
import com.evtenia.jerry.network.cuesheet;
import com.evtenia.jerry.network.curtain;
import com.evtenia.jerry.network.echoes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.standin.Launcher;

// What the client does with the server's cue packets (and the ritual vision effect): HUD curtains and washes, the
// view's roll and field of view, cue sounds, and the flashback screen (its movie is a protected asset: it fails on its first frame and answers the server).
class packetsTest {
    @Test
    void cuesReachTheHudTheViewAndTheSpeakers() throws Exception {
        String[] lines = {"/jerry mode normal", ".wait 220",
                "send veil", ".wait 5", ".screen", ".wait 40",
                "send shatter", ".wait 22", ".screen", ".wait 10",
                "send fuse", ".screen", ".wait 80", ".screen",
                "send gape", "send fall", ".wait 18", ".look", ".wait 60", ".look",
                "send white", ".wait 2", ".screen", ".wait 40",
                "send vision", ".wait 25", ".look", ".wait 40",
                "send play", "send scoped", "send glimpse", "send finale", ".wait 5",
                "send recall", ".wait 1", ".look", "send movie", ".wait 1", ".look", ".quit"};
        List<String> played = new AbstractList<>() {
            @Override
            public String get(int index) {
                if (index == 0) {
                    try {
                        game.inGame(cues.class, "install");
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                }
                return lines[index];
            }

            @Override
            public int size() {
                return lines.length;
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher.run(played, new PrintStream(bytes, true, StandardCharsets.UTF_8), "Dev", Files.createTempDirectory("jerry-game"));
        List<String> out = bytes.toString(StandardCharsets.UTF_8).lines().toList();
        String all = String.join("\n", out);

        List<String> overlays = out.stream().filter(l -> l.startsWith("[screen] overlay ")).map(l -> l.substring(17)).toList();
        assertEquals(4, overlays.size(), all);
        assertEquals("veil: 1 fill, largest 0,0 to 427,240 (full screen) #ff000000", overlays.get(0));
        assertTrue(overlays.get(1).startsWith("shade: ") && overlays.get(1).endsWith(" #c0800000"), all);
        assertEquals("fuse: 1 fill, largest 168,171 to 258,174 #ffffffff", overlays.get(2));
        assertEquals("RenderGuiEvent.Post: 1 fill, largest 0,0 to 427,240 (full screen) #ffffffff", overlays.get(3));
        List<String> views = out.stream().filter(l -> l.startsWith("[look] view ")).toList();
        assertEquals("[look] view yaw=0 pitch=6 roll=80 fov=92", views.get(0), all);
        assertEquals("[look] view yaw=0 pitch=0 roll=0 fov=70", views.get(1), all);
        // The ritual vision (an effect the server gives) rolls the view over while it lasts.
        assertEquals("[look] view yaw=0 pitch=24 roll=76 fov=70", views.get(2), all);
        for (String sound : List.of("jerry:key", "jerry:growl", "minecraft:entity.wolf.growl", "jerry:sendoff"))
            assertTrue(out.contains("[sound] " + sound), sound + "\n" + all);
        // The optional recall closes itself on its first frame; the mandatory movie waits for the server.
        List<String> screens = out.stream().filter(l -> l.startsWith("[look] screen: ")).toList();
        assertEquals(List.of("[look] screen: none", "[look] screen: flashback \"Jerry\""), screens.subList(3, 5), all);
    }

    // Runs in the game's class loader: the server sends a cue to the player who chats "send NAME", as its senders do.
    public static final class cues {
        public static void install() {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ServerChatEvent.class, cues::send);
        }

        private static void send(ServerChatEvent event) {
            if (!event.getRawText().startsWith("send ")) return;
            event.setCanceled(true);
            ServerPlayer player = event.getPlayer();
            UUID token = UUID.randomUUID();
            var dimension = player.m_9236_().m_46472_().m_135782_();
            switch (event.getRawText().substring(5)) {
                case "veil" -> curtain.show(player, 0xFF000000, 5, 20, 5, true);
                case "shatter" -> curtain.show(player, 0xC0800000, 0, 20, 5, false, curtain.WORLD, curtain.SHATTER);
                case "fuse" -> curtain.fuse(player, 100, 200);
                case "gape" -> curtain.gape(player, 40);
                case "fall" -> curtain.fall(player, player.m_19879_(), 36);
                case "white" -> cuesheet.scene(player, -1, 5, 20, "");
                case "play" -> broadcast.play(player.f_8924_, broadcast.Clip.KEY);
                case "scoped" -> broadcast.scoped(player, token, dimension, player.m_20183_(), broadcast.Clip.MUTTER);
                case "glimpse" -> echoes.send(player, token, dimension, player.m_20182_().m_82520_(6, 0, 0), 40);
                case "finale" -> cuesheet.finale(player, token, 0, player.m_20148_());
                case "movie" -> cuesheet.movie(player, true);
                case "recall" -> cuesheet.recall(player, true);
                case "vision" -> player.m_7292_(new MobEffectInstance(jerry.RITUAL_VISION.get(), 60, 0));
                default -> throw new IllegalArgumentException(event.getRawText());
            }
        }
    }
}
