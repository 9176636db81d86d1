// Stand-in for FML's config loading (net.neoforged.fml.config.ConfigTracker): reads each registered config
// from its TOML file with NightConfig, writes defaults when the file is missing, corrects what the spec refuses,
// and posts ModConfigEvent.Loading / Reloading / Unloading on the mod bus.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfigTracker");

    private ConfigTracker() {
    }

    /** Loads every config (see {@link #loadConfig}), in order. */
    public static void loadConfigs(Collection<ModConfig> configs, Path folder, IEventBus modBus) {
        for (ModConfig config : configs) {
            loadConfig(config, folder, modBus);
        }
    }

    /**
     * Loads {@code folder/<config file name>}: a missing file is written with the spec's defaults and comments;
     * entries the spec refuses are replaced (and the corrected file written back); then the data goes to the
     * spec and {@link ModConfigEvent.Loading} is posted, or {@link ModConfigEvent.Reloading} when the config
     * was already loaded. A file that is not valid TOML is reported and nothing changes (no event): the data
     * loaded before, if any, stays in force. Returns whether the config was (re)loaded.
     */
    public static synchronized boolean loadConfig(ModConfig config, Path folder, IEventBus modBus) {
        Path file = folder.resolve(config.getFileName());
        IConfigSpec spec = config.getSpec();
        CommentedConfig data = newData();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    new TomlParser().parse(reader, data, ParsingMode.REPLACE);
                }
                int corrected = spec.correct(data);
                if (corrected > 0) {
                    LOGGER.warn("Corrected {} entr{} of config {}", corrected, corrected == 1 ? "y" : "ies", file);
                    write(data, file);
                }
            } else {
                spec.correct(data);
                Path parent = file.toAbsolutePath().getParent();
                if (parent != null) Files.createDirectories(parent);
                write(data, file);
                LOGGER.info("Wrote default config {}", file);
            }
        } catch (IOException | ParsingException | WritingException e) {
            LOGGER.error("Failed to load config {}; keeping what was loaded before", file, e);
            return false;
        }
        boolean reload = config.data != null;
        spec.acceptConfig(data);
        config.data = data;
        config.fullPath = file;
        modBus.post(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        return true;
    }

    /** Posts {@link ModConfigEvent.Unloading} (values still readable during it), then drops the loaded data. */
    public static synchronized void unloadConfig(ModConfig config, IEventBus modBus) {
        if (config.data == null) return;
        modBus.post(new ModConfigEvent.Unloading(config));
        config.getSpec().acceptConfig(null);
        config.data = null;
        config.fullPath = null;
    }

    private static CommentedConfig newData() {
        return TomlFormat.newConfig(LinkedHashMap::new);
    }

    private static void write(CommentedConfig data, Path file) {
        new TomlWriter().write(data, file, WritingMode.REPLACE, StandardCharsets.UTF_8);
    }
}
