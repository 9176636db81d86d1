// Stand-in for AE2's appeng.recipes.handlers.InscriberProcessType: INSCRIBE keeps the top/bottom presses, PRESS uses
// them up too (parallelapi compares the constant's name with "PRESS").
package appeng.recipes.handlers;

public enum InscriberProcessType {
    INSCRIBE,
    PRESS
}
