/*
 * Recognises which AE2 recipe machines can be taken over, gets or builds their exact resource
 * state, and takes an idle machine over by moving its native AE energy into a virtual buffer. A
 * machine qualifies by implementing AeExactMachine or by matching an ordinary contract, which is
 * detected by reflection and cached per class. managed chains the idle, recipe-format and energy
 * checks before switching. A machine that fails is recorded against the current rule set and is
 * not probed again while that rules object stays in force.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.takeover.DynamicMachineState;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;
import icu.kudikan.parallelapi.takeover.RecipeTakeoverConfig;
import icu.kudikan.parallelapi.takeover.TakeoverDiagnostics;
import icu.kudikan.parallelapi.takeover.TakeoverRules;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class AeExactAccess {
    /**
     * Maps each machine to the rules object in force when it was rejected. Weak keys keep no block
     * entity alive, and every access is synchronized on the map.
     */
    private static final Map<BlockEntity, TakeoverRules> REJECTED = new WeakHashMap<>();
    private static final String CONTRACT = "com.glodblock.github.extendedae.api.IRecipeMachine";
    private static final String POWER_BASE = "appeng.blockentity.grid.AENetworkedPoweredBlockEntity";

    private AeExactAccess() {
    }

    private static boolean hasInterface(Class<?> type, String expected) {
        for (Class<?> candidate : type.getInterfaces()) {
            if (candidate.getName().equals(expected) || hasInterface(candidate, expected)) return true;
        }
        return false;
    }

    public static boolean ordinary(Object object) {
        // An AeExactMachine answers for itself. Any other object must also be a
        // DynamicMachineState and match the cached ordinary contract.
        return object != null && (object instanceof AeExactMachine exact ? exact.parallelapi$ordinaryRecipeMachine()
                : object instanceof DynamicMachineState && ORDINARY_CONTRACT.get(object.getClass()));
    }

    public static boolean supported(Object object) {
        return object instanceof AeExactMachine || ordinary(object);
    }

    public static boolean dynamic(Object object) {
        return !(object instanceof AeExactMachine) && ordinary(object);
    }

    public static AeExactResources resources(Object object) {
        if (object instanceof AeExactMachine exact) return exact.parallelapi$resources();
        if (!ordinary(object)) throw new IllegalArgumentException("Unknown AE recipe execution protocol");
        AeExactResources previous = ((DynamicMachineState) object).parallelapi$peekDynamicResources();
        // A machine that already has dynamic resources gets them back without its layout being
        // checked again.
        if (previous != null) return previous;
        Object input = AeAccess.call(object, "getInput");
        Object output = AeAccess.call(object, "getOutput");
        Object combined = AeAccess.call(object, "getInternalInventory");
        int inputSize = ((Number) AeAccess.call(input, "size")).intValue();
        int outputSize = ((Number) AeAccess.call(output, "size")).intValue();
        int combinedSize = ((Number) AeAccess.call(combined, "size")).intValue();
        // The accepted layout is 1 to 81 input slots, exactly one output, and a combined inventory
        // whose size is their sum; 9 inputs give 10 combined slots. The identity check below fixes
        // the order as input, then output.
        if (inputSize < 1 || inputSize > 81 || outputSize != 1 || combinedSize != inputSize + outputSize) {
            throw new IllegalArgumentException("Shared ordinary protocol requires input slots followed by one output, no auxiliary slots");
        }
        Object[] inventories = (Object[]) AeAccess.get(combined, "inventories");
        if (inventories.length != 2 || inventories[0] != input || inventories[1] != output) {
            throw new IllegalArgumentException("Combined inventory must contain the exact input followed by output; slot order cannot be guessed");
        }
        return ((DynamicMachineState) object).parallelapi$dynamicResources(combinedSize);
    }

    // Takes over an idle machine: moves its native AE energy into the virtual buffer and remembers rejections per rule set.
    public static boolean managed(Object object) {
        // Unsupported machines and objects that are not block entities are never taken over. A
        // machine that is already managed returns true before the level and rule checks.
        if (!supported(object) || !(object instanceof BlockEntity machine)) return false;
        AeExactResources existing = object instanceof AeExactMachine exact ? exact.parallelapi$peekResources()
                : ((DynamicMachineState) object).parallelapi$peekDynamicResources();
        if (existing != null && existing.managed) return true;
        if (machine.getLevel() == null || !RecipeTakeover.virtualResources(machine)) return false;
        synchronized (REJECTED) {
            // The comparison is by identity, so a rejection only holds while the same rules object
            // is current.
            if (REJECTED.get(machine) == RecipeTakeoverConfig.rules()) return false;
        }
        AeExactResources resources;
        Object nativeEnergy;
        double stored;
        double capacity;
        try {
            // A machine with progress, or with any lane still working or smashing, is skipped
            // without being recorded as rejected, so it is tried again later.
            if (ordinary(object) && ((Number) AeAccess.call(object, "getProgress")).intValue() > 0) return false;
            resources = resources(object);
            if (!ordinary(object)) {
                // A single work slot means the machine is its own lane. Otherwise the lanes come
                // from its threads field.
                Object[] lanes = resources.work.length == 1 ? new Object[]{object}
                        : (Object[]) AeAccess.get(object, "threads");
                for (Object lane : lanes) {
                    if ((Boolean) AeAccess.call(lane, "isSmash")
                            || ((Number) AeAccess.call(lane, "getProcessingTime")).intValue() > 0) return false;
                }
            }
            if (dynamic(object)) {
                Object context = AeAccess.call(object, "getContext");
                Class<?> commonContext = AeAccess.type(object, "com.glodblock.github.glodium.recipe.CommonRecipeContext");
                if (!commonContext.isInstance(context)) {
                    throw new IllegalArgumentException("Ordinary adapter requires the CommonRecipeContext protocol");
                }
                validateRecipeFormat(machine, context);
            }
            nativeEnergy = AeAccess.get(object, "stored");
            stored = ((Number) AeAccess.call(nativeEnergy, "getAmount")).doubleValue();
            capacity = ((Number) AeAccess.call(nativeEnergy, "getMaximum")).doubleValue();
            if (!Double.isFinite(stored) || stored < 0 || !Double.isFinite(capacity) || capacity <= 0) {
                throw new IllegalArgumentException("Invalid native AE energy state");
            }
        } catch (RuntimeException unsupported) {
            // Any runtime failure during the checks, including reflective ones, records the
            // rejection under the current rules and reports it.
            synchronized (REJECTED) {
                REJECTED.put(machine, RecipeTakeoverConfig.rules());
            }
            TakeoverDiagnostics.unsupported(machine, "Incompatible ordinary controller/resource layout", unsupported);
            return false;
        }
        // The virtual capacity and transfer limit are both max(stored, capacity), so stored energy
        // above the native maximum still fits.
        BigNumber managedCapacity = new BigNumber(new BigDecimal(Math.max(stored, capacity)));
        resources.energy.setCapacity(managedCapacity, managedCapacity);
        if (stored > 0) resources.energy.produceEnergy(new BigNumber(new BigDecimal(stored)), false);
        resources.nativeEnergyCapacity = new BigNumber(new BigDecimal(capacity));
        resources.managed = true;
        // Native storage is emptied only after the energy is in the virtual buffer, so the amount
        // is held in one place. Capabilities at that position are then invalidated on the server.
        AeAccess.call(nativeEnergy, "setStored", 0.0d);
        if (!machine.getLevel().isClientSide()) machine.getLevel().invalidateCapabilities(machine.getBlockPos());
        return true;
    }

    public static boolean hasFluid(Object object) {
        return ordinary(object) && FLUID_CONTRACT.get(object.getClass());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void validateRecipeFormat(BlockEntity machine, Object context) {
        RecipeType type = (RecipeType) AeAccess.get(context, "type");
        Class<?> itemType = AeAccess.type(machine, "com.glodblock.github.glodium.recipe.stack.IngredientStack$Item");
        Class<?> fluidType = AeAccess.type(machine, "com.glodblock.github.glodium.recipe.stack.IngredientStack$Fluid");
        // Every recipe registered for the context's recipe type is checked, not only the current
        // one. One unsupported recipe makes the caller reject the machine.
        for (Object holder : machine.getLevel().getRecipeManager().getAllRecipesFor(type)) {
            Object recipe = AeAccess.call(holder, "value");
            if (!RECIPE_FORMAT.get(recipe.getClass())) {
                throw new IllegalArgumentException("Recipe lacks the standard getSample() format: " + recipe.getClass().getName());
            }
            List<Object> stacks = (List<Object>) AeAccess.call(recipe, "getSample");
            for (Object stack : stacks) {
                // This reads as: neither an item nor a fluid stack, or a negative amount. Fluid
                // ingredients then also need the machine to pass hasFluid.
                if (!itemType.isInstance(stack) && !fluidType.isInstance(stack)
                        || ((Number) AeAccess.call(stack, "getAmount")).longValue() < 0) {
                    throw new IllegalArgumentException("Unsupported common recipe ingredient format");
                }
                if (fluidType.isInstance(stack) && !hasFluid(machine)) {
                    throw new IllegalArgumentException("Recipe has fluid inputs but controller has no input-tank protocol");
                }
            }
        }
    }

    private static final ClassValue<Boolean> ORDINARY_CONTRACT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Walks the superclass chain. Some class in it must be named as the power base, and
            // some class must list the contract interface among its direct or inherited
            // super-interfaces, matched by name.
            boolean power = false, contract = false;
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                power |= current.getName().equals(POWER_BASE);
                contract |= hasInterface(current, CONTRACT);
            }
            return power && contract;
        }
    };

    private static final ClassValue<Boolean> FLUID_CONTRACT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                // getDeclaredMethods includes non-public methods, and the outer loop covers those
                // declared in superclasses.
                for (Method method : current.getDeclaredMethods()) {
                    if (method.getName().equals("getTank") && method.getParameterCount() == 0
                            && method.getReturnType().getName().equals("appeng.helpers.externalstorage.GenericStackInv")) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private static final ClassValue<Boolean> RECIPE_FORMAT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod finds only public methods, including inherited ones. The return type
                // must be List or a subtype.
                return List.class.isAssignableFrom(type.getMethod("getSample").getReturnType());
            } catch (NoSuchMethodException absent) {
                return false;
            }
        }
    };
}
