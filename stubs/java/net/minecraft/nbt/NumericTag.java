// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: common base of the number tags, holding the value (and
// the suffix its text form carries, e.g. "b" for a byte).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final String suffix;

    NumericTag(Number value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    public Number getAsNumber() { return value; }

    public long getAsLong() { return getAsNumber().longValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    @Override
    public Tag copy() { return this; } // number tags are immutable

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode() * 31 + getId(); }

    @Override
    public String getAsString() { return String.valueOf(getAsNumber()); }

    @Override
    public String toString() { return getAsString() + suffix; }
}
