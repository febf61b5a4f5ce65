// Stand-in launcher: reads the mod's config files where Forge keeps them (plain `key = value` lines) into the registered specs.
package net.minecraftforge.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

final class ConfigFiles {
    private ConfigFiles() {
    }

    /**
     * Loads every registered config of type from folder (client and common ones from <game>/config, server ones
     * from <world>/serverconfig). A spec starts from its defaults; an absent file is written out with them, as
     * Forge does, and a value that does not parse or is out of range keeps its default.
     */
    static void load(ModConfig.Type type, Path folder) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() != type) continue;
            Path file = folder.resolve(config.getFileName());
            config.getSpec().reset();
            try {
                if (Files.isRegularFile(file)) {
                    List<String> refused = config.getSpec().load(parse(Files.readAllLines(file, StandardCharsets.UTF_8)));
                    for (String key : refused)
                        System.err.println("Config " + file + ": bad value for " + key + ", default kept");
                } else {
                    Files.createDirectories(folder);
                    Files.writeString(file, config.getSpec().toText(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                System.err.println("Config " + file + " could not be read: " + e.getMessage() + "; defaults kept");
            }
        }
    }

    // `key = value` lines; `# ...` comments and blank lines are skipped, a [section] header prefixes its keys.
    static Map<String, String> parse(List<String> lines) {
        Map<String, String> entries = new LinkedHashMap<>();
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (!value.startsWith("\"")) {
                int hash = value.indexOf('#');
                if (hash >= 0) value = value.substring(0, hash).trim();
            }
            entries.put(section.isEmpty() ? key : section + "." + key, value);
        }
        return entries;
    }
}
