/*
 * Checks the external advisor layer offline. protocol encode and decode round-trip judgements,
 * credentials save to a file and load back, and linkage's think refuses empty settings through its
 * future. parseDecision is fed reply bodies in each API shape, failure maps statuses and error
 * text to kinds, allowedPart and allowedInScene trim plans by phase, and awareness reports what
 * changed between fact snapshots. Each test builds its own objects, so no state is shared and the
 * tests can run in any order.
 */
package com.evtenia.jerry.ai.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.jerry.ai.emotion;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The advisor's decision and settings: what crosses the network and what is kept on disk; and protocol's
// rules for the provider's reply: its shape per API, the failure kind of an error status, the actions a phase allows.
class externalTest {
    @Test
    void judgementSurvivesEncodeAndDecode() {
        judgement decision = new judgement(emotion.HAPPY, 60, 20, List.of("LOOK_AT_ME", "ROLL"));
        assertEquals(decision, protocol.decode(protocol.encode(decision)));
        // The single-action factory form must survive the same round trip, compared by equals.
        assertEquals(judgement.action("SIT"), protocol.decode(protocol.encode(judgement.action("SIT"))));
    }

    @Test
    void credentialsSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        credentials settings = new credentials();
        settings.enabled = true;
        settings.provider = credentials.Provider.CUSTOM;
        settings.endpoint = "http://127.0.0.1:8080/v1";
        settings.model = "local";
        // One comma-separated string holds several keys; keys() splits it and trims the space,
        // giving two entries.
        settings.key = "one, two";
        // The directories under the temp folder do not exist yet, so save has to create them for
        // the load to succeed.
        Path file = dir.resolve("config/jerry/brain.json");
        settings.save(file);
        credentials loaded = credentials.load(file);
        assertEquals(List.of("one", "two"), loaded.keys());
        // The derived uri is compared rather than the raw endpoint field, so whatever load
        // rebuilds from the file must give the same address.
        assertEquals(settings.uri(), loaded.uri());
        assertEquals(credentials.Provider.CUSTOM, loaded.provider);
    }

    @Test
    void validateRefusesAnEmptyAddress() {
        credentials settings = new credentials();
        settings.enabled = true;
        settings.provider = credentials.Provider.CUSTOM;
        settings.endpoint = "";
        // linkage hands the refusal on as a SETTINGS failure.
        var thought = new linkage(java.net.http.HttpClient.newHttpClient()).think(settings, "", "");
        // think itself does not throw: the refusal arrives as the cause of the ExecutionException
        // from get, and the cast requires that cause to be a protocol.Failure.
        protocol.Failure failure = (protocol.Failure) assertThrows(java.util.concurrent.ExecutionException.class, thought::get).getCause();
        assertEquals(protocol.Failure.Kind.SETTINGS, failure.kind);
    }

    @Test
    void eachApiReplyShapeGivesTheDecisionOrItsRefusal() {
        // The decision is escaped twice because it sits inside the outer reply's content string.
        // It names no numbers, so the expected 50 and 20 come from parseDecision itself, while
        // "glad" and "roll over" must be mapped to HAPPY and ROLL.
        String decision = "{\\\"emotion\\\":\\\"glad\\\",\\\"actions\\\":[\\\"sit\\\",\\\"roll over\\\"]}";
        judgement expected = new judgement(emotion.HAPPY, 50, 20, List.of("SIT", "ROLL"));
        // Prose before the object is tolerated: the parser finds the JSON inside the text.
        assertEquals(expected, protocol.parseDecision(credentials.Api.CHAT,
                "{\"choices\":[{\"message\":{\"content\":\"Sure: " + decision + "\"}}]}"));
        // The first part is flagged as a thought and holds its own braces, so it must be skipped
        // or the empty object would be parsed instead.
        assertEquals(expected, protocol.parseDecision(credentials.Api.GEMINI,
                "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"thinking {}\",\"thought\":true},{\"text\":\""
                        + decision + "\"}]}}]}"));
        // Only the block of type text counts; the thinking block's braces are ignored.
        assertEquals(expected, protocol.parseDecision(credentials.Api.ANTHROPIC,
                "{\"content\":[{\"type\":\"thinking\",\"text\":\"{}\"},{\"type\":\"text\",\"text\":\"" + decision + "\"}]}"));
        assertEquals(protocol.Failure.Kind.BLOCKED, assertThrows(protocol.Failure.class, () -> protocol.parseDecision(
                credentials.Api.GEMINI, "{\"candidates\":[{\"finishReason\":\"SAFETY\"}]}")).kind);
        // Prompt feedback with no candidates at all is also treated as a block.
        assertEquals(protocol.Failure.Kind.BLOCKED, assertThrows(protocol.Failure.class, () -> protocol.parseDecision(
                credentials.Api.GEMINI, "{\"promptFeedback\":{}}")).kind);
        assertEquals(protocol.Failure.Kind.BLOCKED, assertThrows(protocol.Failure.class, () -> protocol.parseDecision(
                credentials.Api.CHAT, "{\"choices\":[{\"message\":{\"content\":null,\"refusal\":\"no\"}}]}")).kind);
        // Content that is only whitespace counts as empty, not as a format error.
        assertEquals(protocol.Failure.Kind.EMPTY, assertThrows(protocol.Failure.class, () -> protocol.parseDecision(
                credentials.Api.CHAT, "{\"choices\":[{\"message\":{\"content\":\"  \"}}]}")).kind);
        assertEquals(protocol.Failure.Kind.FORMAT, assertThrows(protocol.Failure.class, () -> protocol.parseDecision(
                credentials.Api.CHAT, "{\"choices\":[{\"message\":{\"content\":\"I would sit.\"}}]}")).kind);
        // A reply in another API's shape, or an action Jerry does not know without a feeling, is unusable.
        assertThrows(IllegalArgumentException.class, () -> protocol.parseDecision(credentials.Api.ANTHROPIC,
                "{\"choices\":[{\"message\":{\"content\":\"" + decision + "\"}}]}"));
        assertThrows(IllegalArgumentException.class, () -> protocol.parseDecision(credentials.Api.CHAT,
                "{\"choices\":[{\"message\":{\"content\":\"{\\\"actions\\\":[\\\"fly away\\\"]}\"}}]}"));
    }

    @Test
    void errorStatusesBecomeFailureKindsWithKeysMasked() {
        assertEquals(protocol.Failure.Kind.KEY, protocol.failure(401, "").kind);
        assertEquals(protocol.Failure.Kind.KEY, protocol.failure(403, "{}").kind);
        assertEquals(protocol.Failure.Kind.LIMIT, protocol.failure(429, "").kind);
        assertEquals(protocol.Failure.Kind.MODEL, protocol.failure(404, "").kind);
        assertEquals(protocol.Failure.Kind.SERVER, protocol.failure(502, "<html>bad gateway</html>").kind);
        assertEquals(protocol.Failure.Kind.REQUEST, protocol.failure(400, "{\"error\":\"bad field\"}").kind);
        // The message decides before the status: a rate limit naming the key is a key problem, a busy server
        // naming the model a model problem.
        assertEquals(protocol.Failure.Kind.KEY, protocol.failure(429, "{\"error\":{\"message\":\"Invalid API key\"}}").kind);
        // The body here is a JSON array, and the message inside it is still read.
        assertEquals(protocol.Failure.Kind.MODEL, protocol.failure(503, "[{\"error\":{\"message\":\"model overloaded\"}}]").kind);
        // A rate limit counts as a key problem; a server error does not.
        assertTrue(protocol.failure(429, "").keyProblem());
        assertFalse(protocol.failure(500, "").keyProblem());
        // The newline inside the message becomes a space and the key-like token is replaced by
        // ***. getMessage then prefixes the kind and the status.
        protocol.Failure masked = protocol.failure(401, "{\"error\":{\"message\":\"Incorrect key sk-proj-abcdef123456\\nprovided\"}}");
        assertEquals("Incorrect key *** provided", masked.detail);
        assertEquals("KEY 401: Incorrect key *** provided", masked.getMessage());
    }

    @Test
    void eachPhaseAllowsItsActions() {
        judgement jealous = new judgement(emotion.JEALOUS, 70, 10, List.of("JEALOUS", "FOLLOW"));
        // Phase 1 drops JEALOUS, while phase 3 keeps the whole plan.
        assertEquals(List.of("FOLLOW"), protocol.allowedPart(jealous, 1, false).actions());
        assertEquals(List.of("JEALOUS", "FOLLOW"), protocol.allowedPart(jealous, 3, false).actions());
        // Open-ended steps come last: what follows one is dropped with the rest of the plan.
        assertEquals(List.of("ROLL", "SIT"), protocol.allowedPart(new judgement(emotion.HAPPY, 60, 10,
                List.of("ROLL", "SIT", "SPEAK")), 1, false).actions());
        // allowedInScene judges the plan as a whole and rejects this one in phase 1, although both
        // of its actions survive the trim in the case above.
        assertFalse(protocol.allowedInScene(new judgement(emotion.HAPPY, 60, 10, List.of("SIT", "ROLL")), 1, false));
        // On his own he only follows, watches or barks a little.
        judgement own = new judgement(emotion.CURIOUS, 40, 5, List.of("ROLL", "bark 3 times", "bark 2 times", "LOOK_AT_ME"));
        // Three barks are dropped and two are kept, and ROLL is not allowed while he is on his
        // own.
        assertEquals(List.of("bark 2 times", "LOOK_AT_ME"), protocol.allowedPart(own, 1, true).actions());
        // A chat command and the confrontation word are both rejected as actions.
        assertFalse(protocol.validAction("/kill @e"));
        assertFalse(protocol.validAction("CONFRONT"));
    }

    @Test
    void awarenessNoticesWhatChangedInIntelligencesFacts() {
        awareness watcher = new awareness();
        java.util.LinkedHashMap<String, String> facts = new java.util.LinkedHashMap<>();
        facts.put("owner_health", "20");
        facts.put("owner_food", "5");
        facts.put("weather", "clear");
        facts.put("nearby", "minecraft:cow");
        // The first snapshot only sets the baseline and reports nothing.
        assertEquals("", watcher.observe(facts, 1000));
        facts.put("owner_health", "19");
        // A one-point drop is not reported.
        assertEquals("", watcher.observe(facts, 1600));
        facts.put("owner_health", "16");
        facts.put("nearby", "minecraft:zombie");
        facts.put("weather", "rain");
        // The fall is measured from 20, not from 19, so the unreported snapshot did not move the
        // baseline.
        assertEquals("noticed: owner_health fell from 20 to 16; weather clear -> rain; nearby now minecraft:zombie, "
                + "gone minecraft:cow", watcher.observe(facts, 2200));
        assertEquals("", watcher.observe(facts, 2800));
        // With nothing changed for twelve thousand ticks after the last report, the full fact list
        // is repeated instead of a diff.
        assertEquals("quiet for a while; owner_health=16; owner_food=5; weather=rain; nearby=minecraft:zombie",
                watcher.observe(facts, 2200 + 12_000));
    }
}
