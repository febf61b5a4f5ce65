/*
 * Plays a game session as player Dev through the settings screen and checks the logged lines for a
 * local server's answer coming back. The port is handed both to '.provider start' and to the typed
 * server address.
 */
package com.evtenia.jerry.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.jerry.game;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

// The advisor's round trip in the game: the settings screen points the custom provider at the stand-in
// provider on a free loopback port, the words go out and the judgement comes back; then the provider stops.
class advisorTest {
    private static final String CUSTOM = "Custom (OpenAI-compatible)";

    @Test
    void wordsGoToTheProviderAndItsJudgementComesBack() throws IOException {
        int port;
        // Port 0 asks the system for a free loopback port; the socket is closed at once so the
        // game can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/v1";
        // 'Test connection' is pressed twice: before an address is typed, giving the prompt for
        // one, and after Save, giving the 'Working.' result.
        List<String> out = game.playAs("Dev",
                "/jerry mode story", ".wait 210",
                ".give jerry:jerry_spawn_egg", ".use block 2 63 2", ".look",
                ".give bone", ".use entity {jerry:jerry}",
                ".provider start " + port,
                "/jerry settings",
                ".click OpenAI", ".click Google Gemini", ".click Anthropic Claude", ".click Groq", ".click DeepSeek",
                ".click Mistral", ".click OpenRouter",
                ".click Test connection", ".screen",
                ".click Server address", ".type " + address, ".click Model ID", ".type standin",
                ".click Provider control", ".click Save",
                ".click Test connection", ".wait 40", ".screen", ".esc",
                "Jerry, sit down", ".wait 20",
                "/jerry settings", ".screen", ".esc",
                ".provider stop",
                "Jerry, roll over then follow me", ".wait 20",
                ".quit");
        String all = String.join("\n", out);
        assertTrue(out.contains("[screen] text Enter the server address of " + CUSTOM + "."), all);
        // The 'Working.' line shows the connection test's parsed answer, with a mood, a number, a
        // duration and an action.
        assertTrue(out.contains("[screen] text Working. " + CUSTOM + ": happy 60 for 10s: SIT"), all);
        assertTrue(out.contains("[actionbar] Jerry is connected to " + CUSTOM + "."), all);
        assertTrue(out.contains("[screen] text Jerry feels happy."), all);
        // After '.provider stop' the next order finds nothing listening, and the action bar names
        // the saved address and the custom provider.
        assertTrue(out.contains("[actionbar] Nothing is answering at " + address + ". Is " + CUSTOM + " running?"), all);
    }
}
