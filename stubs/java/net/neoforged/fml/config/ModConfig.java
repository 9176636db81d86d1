// Stand-in for FML's net.neoforged.fml.config.ModConfig: one registered config of a mod (its spec and file).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.CommentedConfig;

public final class ModConfig {
    private final IConfigSpec spec;
    private final String fileName;
    // Set by ConfigTracker while the config is loaded.
    volatile CommentedConfig data;
    volatile Path fullPath;

    /**
     * Type and modId are ignored here; FML's ModConfig keeps both.
     */
    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    /** {@code <modid>-<type>.toml}, e.g. {@code parallelapi-server.toml}. */
    public static String defaultFileName(String modId, Type type) {
        return modId + "-" + type.extension() + ".toml";
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file this config was last loaded from, or null while it is not loaded. */
    public Path getFullPath() {
        return fullPath;
    }

    /** The loaded data, or null while the config is not loaded. */
    public CommentedConfig getLoadedConfig() {
        return data;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
