/*
 * Presents a machine's fluid as a single tank that merges the machine's physical fluid with an
 * exact VirtualFluidTank. Inserts go only into the virtual tank, and draining always returns
 * nothing. Every insert check asks the machine's AE tank (canInsert, isAllowedIn) first, then the
 * virtual tank's own rule. insertGeneric handles inserts that arrive at the machine's inner tank
 * object: it finds the machine through owner and stores the full long amount as a BigInteger.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.inventory.VirtualFluidTank;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Optional;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Exact virtual fluid buffer exposed through AE2's fluid inventory model. */
public final class AeExactFluid implements IFluidHandler {
    /**
     * Caches, per class, the enclosing-instance field this$0, searching up the superclass chain
     * and making it accessible once. The result is empty when no class in the chain has that
     * field.
     */
    private static final ClassValue<Optional<Field>> OUTER = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    Field field = current.getDeclaredField("this$0");
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (NoSuchFieldException ignored) {}
            }
            return Optional.empty();
        }
    };

    private final Object machine;

    public AeExactFluid(Object machine) {
        this.machine = machine;
    }

    @Override public int getTanks() {
        return 1;
    }

    @Override public FluidStack getFluidInTank(int tank) {
        // Only tank 0 exists. With physical fluid present, the virtual count is added only when
        // fluid and components match.
        if (tank != 0) return FluidStack.EMPTY;
        FluidStack physical = AeExactProcessing.physicalFluid(machine);
        VirtualFluidTank virtual = AeExactAccess.resources(machine).fluid;
        if (physical.isEmpty()) return virtual.visibleStack();
        BigInteger amount = AeExactProcessing.physicalFluidCount(machine);
        if (!virtual.isEmpty()
            && FluidStack.isSameFluidSameComponents(physical, virtual.template())) {
            amount = amount.add(virtual.count());
        }
        // The sum is capped because FluidStack holds an int: physical 1000 plus virtual
        // 3,000,000,000 reads as 2147483647.
        return physical.copyWithAmount(amount.min(BigInteger
            .valueOf(Integer.MAX_VALUE)).intValueExact());
    }

    @Override public int getTankCapacity(int tank) {
        // The virtual tank has no int limit, so the largest int is reported.
        return tank == 0 ? Integer.MAX_VALUE : 0;
    }

    @Override public boolean isFluidValid(int tank, FluidStack stack) {
        if (tank != 0 || stack.isEmpty()) return false;
        Object original = AeAccess.call(machine, "getTank");
        Object key = AeAccess.call(
            AeAccess.type(machine, "appeng.api.stacks.AEFluidKey"),
            "of",
            stack
        );
        // The machine's own AE tank decides first whether this fluid may go into slot 0. The
        // physical match and virtual capacity are checked only after that.
        if (!(Boolean) AeAccess.call(original, "canInsert")
            || !(Boolean) AeAccess.call(original, "isAllowedIn", 0, key)) {
            return false;
        }
        FluidStack physical = AeExactProcessing.physicalFluid(machine);
        // The insert must match any physical fluid present, because getFluidInTank can report only
        // one fluid.
        return (physical.isEmpty() || FluidStack.isSameFluidSameComponents(physical, stack))
            && AeExactAccess.resources(machine).fluid.canAccept(stack);
    }

    @Override public int fill(FluidStack stack, FluidAction action) {
        if (!isFluidValid(0, stack)) return 0;
        int filled = AeExactAccess.resources(machine).fluid
            .insert(stack, action.simulate());
        // changed is signalled only for a real, non-empty fill.
        if (action.execute() && filled > 0) AeExactProcessing.changed(machine);
        return filled;
    }

    /**
     * Both drain forms return EMPTY, so fluid cannot be taken out through this view.
     */
    @Override public FluidStack drain(FluidStack stack, FluidAction action) {
        return FluidStack.EMPTY;
    }

    @Override public FluidStack drain(int maximum, FluidAction action) {
        return FluidStack.EMPTY;
    }

    /** Inserts a fluid into the machine's exact buffer without truncating the amount. */
    public static long insertGeneric(
        Object tank,
        Object key,
        long amount,
        Object action
    ) {
        Object machine = owner(tank);
        // Returns 0 when the tank does not belong to a managed machine or when amount is not
        // positive.
        if (machine == null || amount <= 0L) return 0L;
        if (key == null
            || !key.getClass().getName().equals("appeng.api.stacks.AEFluidKey")
            || !(Boolean) AeAccess.call(tank, "canInsert")
            || !(Boolean) AeAccess.call(tank, "isAllowedIn", 0, key)) {
            return 0L;
        }
        // A one-unit stack serves only to validate the fluid and its components; the full amount
        // is added separately as a BigInteger.
        FluidStack stack = (FluidStack) AeAccess.call(key, "toStack", 1);
        if (!new AeExactFluid(machine).isFluidValid(0, stack)) return 0L;
        if (!"SIMULATE".equals(((Enum<?>) action).name())) {
            AeExactAccess.resources(machine).fluid
                .addExact(stack, BigInteger.valueOf(amount));
            AeExactProcessing.changed(machine);
        }
        // Every valid insert is accepted in full, so the caller sees nothing left over.
        return amount;
    }

    /** Recovers the managed machine owning the given inner tank instance, or null. */
    public static Object owner(Object tank) {
        Optional<Field> outer = OUTER.get(tank.getClass());
        if (outer.isEmpty()) return null;
        try {
            Object machine = outer.get().get(tank);
            // getTank must return this exact instance, so an unrelated object that happens to have
            // a this$0 field is not taken as the machine's tank. Access failures also yield null.
            return AeExactAccess.hasFluid(machine)
                && AeAccess.call(machine, "getTank") == tank
                && AeExactAccess.managed(machine) ? machine : null;
        } catch (IllegalAccessException | IllegalStateException unavailable) {
            return null;
        }
    }
}
