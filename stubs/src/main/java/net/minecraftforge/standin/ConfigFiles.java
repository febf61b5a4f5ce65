// Stand-in launcher: reads the mod's config files where Forge keeps them (TOML, through night-config) into the registered specs.
package net.minecraftforge.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

final class ConfigFiles {
    private ConfigFiles() {
    }

    /**
     * Loads every registered config of type from folder (client and common ones from <game>/config, server ones
     * from <world>/serverconfig). A spec starts from its defaults; an absent file is written out with them, as
     * Forge does, and a value of another type or out of range keeps its default.
     */
    static void load(ModConfig.Type type, Path folder) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() != type) continue;
            Path file = folder.resolve(config.getFileName());
            config.getSpec().reset();
            try {
                if (Files.isRegularFile(file)) {
                    List<String> refused = config.getSpec().load(TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR));
                    for (String key : refused)
                        System.err.println("Config " + file + ": bad value for " + key + ", default kept");
                } else {
                    Files.createDirectories(folder);
                    TomlFormat.instance().createWriter().write(config.getSpec().toConfig(), file, WritingMode.REPLACE);
                }
            } catch (IOException | ParsingException | WritingException e) {
                System.err.println("Config " + file + " could not be read: " + e.getMessage() + "; defaults kept");
            }
        }
    }
}
