/*
 * Reads one JSON resource once, during class initialization, and exposes values taken from it.
 * These are the cellar_light position, rgb colour and radius, plus a roll curve built from the
 * listening_tilt keyframes. If the resource is missing or unreadable, an IllegalStateException is
 * thrown from static initialization and the class cannot be used.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtenia.jerry.internal.ProtectedResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.phys.Vec3;

final class detailing {
    /**
     * Static fields initialize top to bottom, so DATA must be declared before LAMP and the
     * constants built from it.
     */
    private static final JsonObject DATA = read();
    private static final JsonObject LAMP = detailing.DATA.getAsJsonObject("cellar_light");
    static final Vec3 POSITION = vector(detailing.LAMP.getAsJsonArray("position"));
    static final Vec3 COLOR = vector(detailing.LAMP.getAsJsonArray("rgb"));
    static final float RADIUS = detailing.LAMP.get("radius").getAsFloat();

    private detailing() {}

    /**
     * Only keyframe 1 is used: its roll, converted from radians to degrees, is the peak and its
     * tick is the rise time. The ease sqrt(1-(p-1)²) climbs quickly toward 1, and out fades from 1
     * at age 13 to 0 at age 20. With rise 5 at age 5, ease and out are both 1, giving the full
     * peak; at age 16.5, out is 0.5.
     */
    static float listeningRoll(float age) {
        JsonArray keys = DATA.getAsJsonArray("listening_tilt");
        float peak = keys.get(1)
            .getAsJsonObject()
            .get("roll")
            .getAsFloat();
        float rise = keys.get(1)
            .getAsJsonObject()
            .get("tick")
            .getAsFloat();
        float progress = Math.max(
            0F,
            Math.min(1F, age / rise)
        );
        float out = Math.max(
            0F,
            Math.min(1F, (20F - age) / 7F)
        );
        return (float) Math.toDegrees(peak)
                * (float) Math.sqrt(
                    1F - (progress - 1F) * (progress - 1F)
                )
                * out;
    }

    /**
     * Takes the first three elements as doubles; an array with fewer than three elements throws.
     */
    private static Vec3 vector(JsonArray array) {
        return new Vec3(
            array.get(0).getAsDouble(),
            array.get(1).getAsDouble(),
            array.get(2).getAsDouble()
        );
    }

    /**
     * try-with-resources closes the stream, and both a null stream and an IOException surface as
     * IllegalStateException.
     */
    private static JsonObject read() {
        try (
            InputStream stream = ProtectedResources.resource(
                "/assets/jerry/effects/original_details.json"
            )
        ) {
            if (stream == null) {
                throw new IllegalStateException(
                    "Missing original scene details"
                );
            }
            return JsonParser.parseReader(
                new InputStreamReader(
                    stream,
                    StandardCharsets.UTF_8
                )
            )
                .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(
                "Could not read original scene details",
                e
            );
        }
    }
}
