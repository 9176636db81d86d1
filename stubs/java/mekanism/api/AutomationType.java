// Stand-in for Mekanism's mekanism.api.AutomationType: who moves contents (a pipe, the machine itself, a player).
package mekanism.api;

public enum AutomationType {
    EXTERNAL,
    INTERNAL,
    MANUAL
}
