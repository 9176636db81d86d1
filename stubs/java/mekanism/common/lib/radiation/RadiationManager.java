// Stand-in for Mekanism's mekanism.common.lib.radiation.RadiationManager: whether radiation is on in the world
// (named as parallelapi calls it).
package mekanism.common.lib.radiation;

public final class RadiationManager {
    private static volatile boolean enabled = true;

    private RadiationManager() {}

    public static boolean isGlobalRadiationEnabled() { return enabled; }

    /** The config switch. */
    public static void setGlobalRadiationEnabled(boolean value) { enabled = value; }
}
