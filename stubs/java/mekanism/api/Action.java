// Stand-in for Mekanism's mekanism.api.Action: only the members that parallelapi calls.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() { return this == EXECUTE; }

    public boolean simulate() { return this == SIMULATE; }

    public static Action get(boolean execute) { return execute ? EXECUTE : SIMULATE; }
}
