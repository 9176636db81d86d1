// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a config's specification, which the config loader
// (ConfigTracker) uses to correct the file's data and to hand the loaded data to the spec's values.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /**
     * Adds missing entries, replaces entries that the spec refuses, sets the comments, drops entries the spec
     * does not know. Returns the number of entries changed (0 when the data already was correct).
     */
    int correct(CommentedConfig data);

    /** Gives the loaded (corrected) data to the spec's values; {@code null} unloads them. */
    void acceptConfig(CommentedConfig data);
}
