package icu.kudikan.parallelapi;

/**
 * Marks Mekanism machines whose cached recipes take part in native recipe parallelism.
 */
public interface NativeMekanismRecipeMachine {}
