// Stand-in for Mekanism's mekanism.api.chemical.ChemicalStack: a chemical and a long amount (mB).
package mekanism.api.chemical;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(Chemical.EMPTY, 0L);

    private final Chemical chemical;
    private final long amount;

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical == null ? Chemical.EMPTY : chemical;
        this.amount = amount;
    }

    public static ChemicalStack of(Chemical chemical, long amount) {
        return chemical == null || chemical.isEmptyType() || amount <= 0 ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public Chemical getChemical() { return isEmpty() ? Chemical.EMPTY : chemical; }

    public boolean isEmpty() { return this == EMPTY || chemical.isEmptyType() || amount <= 0; }

    public long getAmount() { return isEmpty() ? 0L : amount; }

    public ChemicalStack copy() { return isEmpty() ? EMPTY : new ChemicalStack(chemical, amount); }

    public ChemicalStack copyWithAmount(long amount) { return isEmpty() ? EMPTY : of(chemical, amount); }

    public boolean isRadioactive() { return !isEmpty() && chemical.isRadioactive(); }

    public boolean is(Chemical other) { return getChemical() == other; }

    public static boolean isSameChemical(ChemicalStack a, ChemicalStack b) {
        return a.getChemical() == b.getChemical();
    }

    /**
     * This stub gives the chemical's raw id as literal text, while Mekanism's ChemicalStack gives
     * the chemical's translated display name.
     */
    public Component getTextComponent() { return Component.literal(getChemical().getId()); }

    public Tag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", chemical.getId());
        tag.putLong("amount", amount);
        return tag;
    }

    public static ChemicalStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag == null || !tag.contains("id")) return EMPTY;
        return of(Chemical.byId(tag.getString("id")), tag.getLong("amount"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChemicalStack other && other.getChemical() == getChemical() && other.getAmount() == getAmount();
    }

    @Override
    public int hashCode() { return getChemical().hashCode() * 31 + Long.hashCode(getAmount()); }

    @Override
    public String toString() { return isEmpty() ? "ChemicalStack.EMPTY" : amount + " mB " + chemical.getId(); }
}
