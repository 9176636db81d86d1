// Stand-in for AE2's appeng.api.config.FuzzyMode: how loosely two items are compared (parallelapi only passes it on).
package appeng.api.config;

public enum FuzzyMode {
    /**
     * Only IGNORE_ALL exists here, while AE2 also defines percentage modes.
     */
    IGNORE_ALL
}
