package icu.kudikan.parallelapi.ae2;

/// Implemented by AE2 machines that carry exact resources.
public interface AeExactMachine {
    /**
     * Returns the exact stock kept alongside AE's own inventory; callers index its items by slot.
     */
    AeExactResources parallelapi$resources();

    /// Reads the resources; defaults to [#parallelapi$resources()].
    default AeExactResources parallelapi$peekResources() {
        return parallelapi$resources();
    }

    /// Whether this is one of AE's ordinary one-recipe processors.
    default boolean parallelapi$ordinaryRecipeMachine() {
        return false;
    }
}
