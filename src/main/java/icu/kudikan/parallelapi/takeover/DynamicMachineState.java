/*
 * Two accessors return a machine's AeExactResources: one takes no arguments, and the other takes
 * an int multiplier.
 */
package icu.kudikan.parallelapi.takeover;

import icu.kudikan.parallelapi.ae2.AeExactResources;

public interface DynamicMachineState {

    AeExactResources parallelapi$peekDynamicResources();

    AeExactResources parallelapi$dynamicResources(int multiplier);
}
