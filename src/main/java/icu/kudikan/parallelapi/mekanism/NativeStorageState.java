/*
 * Holds an enlarged storage amount as a BigInteger, together with the resource it belongs to and a
 * capacity multiplier. Static helpers clamp such amounts into int or long views and read or write
 * them as strings in NBT. The state stays disabled until enable gets a multiplier above one or
 * load restores saved data. Once it is enabled, set keeps amount and template in step, capacity
 * scales a base size by the multiplier, and room reports how much still fits.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;
import java.util.Objects;

import mekanism.api.Action;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeStorageState<T> {
  public static final String AMOUNT_KEY = "parallelapi:amount";
  public static final String TEMPLATE_KEY = "parallelapi:template";
  public static final String VERSION_KEY = "parallelapi:storage_version";
  public static final String MULTIPLIER_KEY = "parallelapi:multiplier";
  private static final BigInteger INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);
  private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

  private boolean enabled;
  private BigInteger multiplier = BigInteger.ONE;
  private BigInteger amount = BigInteger.ZERO;
  private T template;

  public boolean enabled() {
    return enabled;
  }

  public BigInteger amount() {
    return amount;
  }

  public T template() {
    return template;
  }

  /**
   * Returns whether anything changed. A multiplier of one on a disabled state does nothing. The
   * first real enable copies the native template and amount in, and later calls only swap the
   * multiplier, so enabling with 4 and then 4 again returns true and then false.
   */
  public boolean enable(BigInteger value, T nativeTemplate, BigInteger nativeAmount) {
    Objects.requireNonNull(value, "multiplier");
    if (value.compareTo(BigInteger.ONE) < 0) {
      throw new IllegalArgumentException("Storage multiplier must be at least one");
    }
    if (!enabled && value.equals(BigInteger.ONE)) {
      return false;
    }
    var changed = !enabled || !multiplier.equals(value);
    if (!enabled) {
      set(nativeTemplate, nativeAmount);
      enabled = true;
    }
    multiplier = value;
    return changed;
  }

  /**
   * Loading always enables the state. A missing or unparsable multiplier falls back to one, and a
   * stored value below one is raised to one.
   */
  public void load(T loadedTemplate, BigInteger loadedAmount, CompoundTag tag) {
    enabled = true;
    set(loadedTemplate, loadedAmount);
    multiplier = BigInteger.ONE;
    if (tag.contains(MULTIPLIER_KEY, Tag.TAG_STRING)) {
      try {
        multiplier = new BigInteger(tag.getString(MULTIPLIER_KEY)).max(BigInteger.ONE);
      } catch (NumberFormatException ignored) {
      }
    }
  }

  public void set(T resource, BigInteger value) {
    requireAmount(value);
    amount = value;
    // A zero amount drops the template, so an empty store never carries a resource, while a
    // non-zero amount requires one.
    template = value.signum() == 0 ? null : Objects.requireNonNull(resource, "template");
  }

  public BigInteger capacity(BigInteger base) {
    // Negative bases count as zero. For example, base 1000 with multiplier 8 gives 8000. The
    // result is never below the current amount, so an overfull store reads as full rather than
    // yielding negative room.
    return base.max(BigInteger.ZERO).multiply(enabled ? multiplier : BigInteger.ONE).max(amount);
  }

  public BigInteger room(BigInteger capacity) {
    return capacity.subtract(amount).max(BigInteger.ZERO);
  }

  public static BigInteger reconcile(BigInteger exact, BigInteger projection, BigInteger replacement) {
    requireAmount(replacement);
    // Keeps whatever the exact amount held beyond the projected view and adds the replacement.
    // Exact 10, projection 4 and replacement 3 give 9. If exact is below the projection, only the
    // replacement remains.
    return exact.subtract(projection).max(BigInteger.ZERO).add(replacement);
  }

  public static void requireAmount(BigInteger amount) {
    Objects.requireNonNull(amount, "amount");
    if (amount.signum() < 0) {
      throw new IllegalArgumentException("Storage amount must be non-negative");
    }
  }

  public static BigInteger limitRate(BigInteger request, int rate) {
    // A rate equal to the type's maximum means unlimited, and a negative rate counts as zero.
    return rate == Integer.MAX_VALUE ? request : request.min(BigInteger.valueOf(Math.max(0, rate)));
  }

  public static BigInteger limitRate(BigInteger request, long rate) {
    return rate == Long.MAX_VALUE ? request : request.min(BigInteger.valueOf(Math.max(0L, rate)));
  }

  public static int intView(BigInteger value) {
    // Saturates at plus or minus Integer.MAX_VALUE instead of wrapping, so 2^40 reads as
    // 2147483647.
    return value.min(INT_MAX).max(INT_MAX.negate()).intValue();
  }

  public static long longView(BigInteger value) {
    return value.min(LONG_MAX).max(LONG_MAX.negate()).longValue();
  }

  /**
   * Returns null for a missing, malformed or negative stored amount, so callers can tell that no
   * usable value was saved.
   */
  public static BigInteger readAmount(CompoundTag tag) {
    if (!tag.contains(AMOUNT_KEY, Tag.TAG_STRING)) {
      return null;
    }
    try {
      var value = new BigInteger(tag.getString(AMOUNT_KEY));
      return value.signum() < 0 ? null : value;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Writes the amount and the multiplier as decimal strings together with a format version. The
   * template is not written here.
   */
  public void save(CompoundTag tag) {
    tag.putInt(VERSION_KEY, 1);
    tag.putString(AMOUNT_KEY, amount.toString());
    tag.putString(MULTIPLIER_KEY, multiplier.toString());
  }

  public interface CapacityView {
    boolean parallelapi$isReadingBaseCapacity();
  }

  public interface IntTank extends CapacityView {
    int parallelapi$setLegacySize(int value, Action action);
  }

  public interface LongTank extends CapacityView {
    long parallelapi$setLegacySize(long value, Action action);
  }
}
