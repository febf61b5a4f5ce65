package com.evtenia.jerry.ai.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evtenia.jerry.ai.emotion;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The advisor's decision and settings: what crosses the network and what is kept on disk.
class externalTest {
    @Test
    void judgementSurvivesEncodeAndDecode() {
        judgement decision = new judgement(emotion.HAPPY, 60, 20, List.of("LOOK_AT_ME", "ROLL"));
        assertEquals(decision, protocol.decode(protocol.encode(decision)));
        assertEquals(judgement.action("SIT"), protocol.decode(protocol.encode(judgement.action("SIT"))));
    }

    @Test
    void credentialsSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        credentials settings = new credentials();
        settings.enabled = true;
        settings.provider = credentials.Provider.CUSTOM;
        settings.endpoint = "http://127.0.0.1:8080/v1";
        settings.model = "local";
        settings.key = "one, two";
        Path file = dir.resolve("config/jerry/brain.json");
        settings.save(file);
        credentials loaded = credentials.load(file);
        assertEquals(List.of("one", "two"), loaded.keys());
        assertEquals(settings.uri(), loaded.uri());
        assertEquals(credentials.Provider.CUSTOM, loaded.provider);
    }

    @Test
    void validateRefusesAnEmptyAddress() {
        credentials settings = new credentials();
        settings.enabled = true;
        settings.provider = credentials.Provider.CUSTOM;
        settings.endpoint = "";
        protocol.Failure failure = assertThrows(protocol.Failure.class, settings::validate);
        assertEquals(protocol.Failure.Kind.SETTINGS, failure.kind);
    }
}
