// Stand-in for AE2's appeng.me.energy.StoredEnergyAmount: an AE amount between 0 and a maximum (a powered machine's
// field "stored"; parallelapi calls getAmount, getMaximum and setStored through reflection).
package appeng.me.energy;

public class StoredEnergyAmount {
    private double amount;
    private double maximum;
    private final Runnable listener;

    public StoredEnergyAmount(double amount, double maximum, Runnable listener) {
        this.maximum = Math.max(0, maximum);
        this.amount = Math.min(this.maximum, Math.max(0, amount));
        this.listener = listener;
    }

    public double getAmount() {
        return amount;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setStored(double amount) {
        double clamped = Math.min(maximum, Math.max(0, amount));
        if (clamped != this.amount) {
            this.amount = clamped;
            changed();
        }
    }

    public void setMaximum(double maximum) {
        this.maximum = Math.max(0, maximum);
        if (amount > this.maximum) setStored(this.maximum);
    }

    /** Adds up to {@code amount}; returns what was (or would be) added. */
    public double insert(double amount, boolean commit) {
        double inserted = Math.max(0, Math.min(amount, maximum - this.amount));
        if (commit && inserted > 0) {
            this.amount += inserted;
            changed();
        }
        return inserted;
    }

    /** Takes up to {@code amount}; returns what was (or would be) taken. */
    public double extract(double amount, boolean commit) {
        double extracted = Math.max(0, Math.min(amount, this.amount));
        if (commit && extracted > 0) {
            this.amount -= extracted;
            changed();
        }
        return extracted;
    }

    private void changed() {
        if (listener != null) listener.run();
    }
}
