/*
 * Exposes a tracker's current operation count and lets callers set its energy operation count.
 */
package icu.kudikan.parallelapi.mekanism;

public interface NativeTrackerAccess {
  int parallelapi$currentOperations();
  void parallelapi$setEnergyOperations(int operations);
}
