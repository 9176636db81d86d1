package icu.kudikan.parallelapi;

/**
 * Marks a machine that handles its parallelism itself; such machines are left out of
 * native Mekanism recipe parallelism.
 */
public interface SharedParallelismConsumer {}
