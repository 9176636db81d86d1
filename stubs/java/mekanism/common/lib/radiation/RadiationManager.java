// Stand-in for Mekanism's mekanism.common.lib.radiation.RadiationManager: whether radiation is on in the world
// (named as parallelapi calls it); here it is always on, Mekanism's default.
package mekanism.common.lib.radiation;

public final class RadiationManager {
    private RadiationManager() {}

    /**
     * Fixed; Mekanism reads its radiation config.
     */
    public static boolean isGlobalRadiationEnabled() { return true; }
}
