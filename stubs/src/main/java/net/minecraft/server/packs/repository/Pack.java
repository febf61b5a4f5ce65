// Stand-in for Minecraft's Pack: a known pack with its id, title, description, position and a way to open it, for running the mod without the game.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String id;
    private final ResourcesSupplier resources;
    private final Component title;
    private final Component description;
    private final int packFormat;
    private final boolean required;
    private final Position defaultPosition;
    private final PackSource packSource;

    public Pack(String id, boolean required, ResourcesSupplier resources, Component title, Component description,
                int packFormat, Position defaultPosition, PackSource packSource) {
        this.id = id;
        this.required = required;
        this.resources = resources;
        this.title = title;
        this.description = description;
        this.packFormat = packFormat;
        this.defaultPosition = defaultPosition;
        this.packSource = packSource;
    }

    // readMetaAndCreate: opens the pack once for its pack.mcmeta; null when that is missing or unreadable
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                                 Position position, PackSource source) {
        try (PackResources pack = resources.m_247679_(id)) {
            IoSupplier<InputStream> meta = pack.m_8017_("pack.mcmeta");
            if (meta == null) {
                LOGGER.warn("Missing metadata in pack {}", id);
                return null;
            }
            JsonObject info;
            try (InputStream input = meta.get()) {
                info = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            }
            if (info == null) {
                LOGGER.warn("Missing pack section in pack {}", id);
                return null;
            }
            // The description is read as a plain string, while the game parses it as a text
            // component, so a JSON object description that the game accepts makes getAsString
            // throw here, and the catch below drops the pack.
            Component description = Component.m_237113_(info.has("description") ? info.get("description").getAsString() : "");
            // A missing pack_format becomes 0 here, while the game's pack metadata requires it.
            int format = info.has("pack_format") ? info.get("pack_format").getAsInt() : 0;
            return new Pack(id, required, resources, title, description, format, position, source);
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack {} metadata", id, e);
            return null;
        }
    }

    // open
    public PackResources m_10445_() {
        return resources.m_247679_(id);
    }

    // isRequired
    public boolean m_10449_() {
        return required;
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        // open
        PackResources m_247679_(String id);
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
