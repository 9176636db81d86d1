/*
 * Runs AE2 processing machines in exact batches, so one recipe run consumes and produces many
 * times over, using virtual item and fluid slots kept beside the machine's physical inventory.
 * Each tick entry works the same way: execute for ordinary machines, or tickInscriber for one
 * inscriber lane. It first moves virtual items into the physical slots with materialize. If the
 * lane is idle it then plans the inputs, sizes a batch bounded by configured parallelism, stock
 * and affordable energy, pays for it and commits the consumption. Finally it advances progress and
 * deposits output times batch into the virtual output slot. Machine internals are reached
 * reflectively through AeAccess, and state kept across ticks lives in the per-machine
 * AeExactResources, including per-lane Work records and a changing flag raised around inventory
 * edits.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.config.ParallelApiConfig;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.inventory.VirtualItemSlot;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class AeExactProcessing {

    /**
     * NBT key under which the whole resource state is saved; load treats its absence as a sign of
     * either legacy tags or nothing to restore.
     */
    public static final String TAG = "parallelapiExactAe";

    private AeExactProcessing() {}

    /**
     * Server-only: marks the block entity dirty, calls the machine's markForUpdate, then nudges it
     * to re-check work. Ordinary machines get this through their context's inventory-change hook,
     * others by waking their grid node on the tick manager, which is skipped when the node has no
     * grid.
     */
    public static void changed(Object machine) {
        BlockEntity host = (BlockEntity) machine;
        if (host.getLevel() == null || host.getLevel().isClientSide()) {
            return;
        }
        host.setChanged();
        AeAccess.call(machine, "markForUpdate");
        if (ordinary(machine)) {
            AeAccess.call(AeAccess.call(machine, "getContext"), "onInvChange");
        } else {
            Object node = AeAccess.call(machine, "getMainNode");
            Object grid = AeAccess.call(node, "getGrid");
            if (grid != null) {
                AeAccess.call(AeAccess.call(grid, "getTickManager"), "wakeDevice", AeAccess.call(node, "getNode"));
            }
        }
    }

    /**
     * Unmanaged machines keep their native save untouched. For managed ones the energy lives in
     * the saved resources, so the native power field is written as zero.
     */
    public static void save(Object machine, CompoundTag tag, HolderLookup.Provider registries) {
        if (!AeExactAccess.managed(machine)) return;
        tag.put(TAG, AeExactAccess.resources(machine).save(registries));
        tag.putDouble("internalCurrentPower", 0.0D);
    }

    /**
     * Dynamic machines with none of the three keys are left as their native load set them. A
     * non-dynamic machine with no keys ends with cleared resources and returns before the refresh
     * below.
     */
    public static void load(Object machine, CompoundTag tag, HolderLookup.Provider registries) {
        if (AeExactAccess.dynamic(machine) && !tag.contains(TAG) && !tag.contains("parallelapiVirtualInput")
                && !tag.contains("parallelapiVirtualOutput")) return;
        AeExactResources resources = AeExactAccess.resources(machine);
        if (tag.contains(TAG)) {
            resources.load(tag.getCompound(TAG), registries);
        } else {
            resources.clear();
            if (tag.contains("parallelapiVirtualInput")) resources.items[0].load(tag.getCompound("parallelapiVirtualInput"), registries);
            if (tag.contains("parallelapiVirtualOutput")) resources.items[resources.items.length - 1].load(tag.getCompound("parallelapiVirtualOutput"), registries);
            if (tag.contains("parallelapiVirtualInput") || tag.contains("parallelapiVirtualOutput")) {
                double legacy = tag.getDouble("internalCurrentPower");
                // Only finite positive legacy power is carried over; the buffer is sized to
                // exactly that amount and filled with it, so 500.0 becomes a capacity of 500
                // holding 500.
                if (Double.isFinite(legacy) && legacy > 0.0D) {
                    BigNumber value = new BigNumber(new BigDecimal(legacy));
                    resources.energy.setCapacity(value, value);
                    resources.energy.produceEnergy(value, false);
                }
                resources.managed = true;
            } else {
                return;
            }
        }
        // After loading, displayed state is re-derived from the lanes: ordinary machines re-scan
        // their inventory; other machines have one thread per lane, with a single-lane machine
        // acting as its own thread.
        if (ordinary(machine)) {
            AeAccess.call(AeAccess.call(machine, "getContext"), "onInvChange");
        } else {
            Object[] threads = resources.work.length == 1 ? new Object[] { machine } : (Object[]) AeAccess.get(machine, "threads");
            for (int i = 0; i < threads.length; i++) {
                // Progress of 201 marks the press phase, so smash is shown only for an active lane
                // at 201; displayed processing time is capped at 200.
                AeAccess.call(threads[i], "setSmash", resources.work[i].active() && resources.work[i].progress >= 201);
                AeAccess.call(threads[i], "setProcessingTime", Math.min(200, resources.work[i].progress));
            }
        }
    }

    /**
     * True only for a block entity in a loaded, server-side level; every entry point that edits
     * state checks this first.
     */
    private static boolean server(Object machine) {
        return machine instanceof BlockEntity host && host.getLevel() != null && !host.getLevel().isClientSide();
    }

    /**
     * Looks up the named constant of AE2's tick-rate modulation enum reflectively, with owner used
     * to reach it.
     */
    public static Object rate(Object owner, String name) {
        return AeAccess.enumValue(owner, "appeng.api.networking.ticking.TickRateModulation", name);
    }

    public static boolean ordinary(Object machine) {
        return AeExactAccess.ordinary(machine);
    }

    /**
     * Ordinary machines use lane 0 only. speed is clamped to 1..maxTime, or to 1 if maxTime is
     * below 1. Once a run starts, the speed stored in the lane is what advances it, so a changed
     * speed applies from the next run.
     */
    public static Object execute(Object executor, Object machine, int speed, int maxTime, int energyMultiplier, boolean usePower) {
        if (!server(machine) || !AeExactAccess.managed(machine)) {
            return rate(machine, "SLEEP");
        }
        AeExactEnergy.configure(machine);
        speed = Math.max(1, Math.min(maxTime, speed));
        AeExactResources resources = AeExactAccess.resources(machine);
        // Topping up physical slots before the recipe search lets the native recipe check see
        // virtual stock.
        materialize(machine);
        AeExactResources.Work work = resources.work[0];
        Object context = AeAccess.call(machine, "getContext");
        // Idle lane: reuse the context's current recipe, or search only when the context says it
        // should tick; dynamic machines search with the exact planner instead of the native
        // finder.
        if (!work.active()) {
            Object holder = AeAccess.get(context, "currentRecipe");
            if (holder == null) {
                if ((Boolean) AeAccess.call(context, "shouldTick")) {
                    if (AeExactAccess.dynamic(machine)) {
                        findOrdinaryRecipe(machine, context);
                    } else {
                        AeAccess.call(context, "findRecipe");
                    }
                }
                holder = AeAccess.get(context, "currentRecipe");
            }
            if (holder != null) {
                // Without power use the energy multiplier is passed as 0, making the run free;
                // with power on and no recipe found, the native buffer is refilled instead.
                startOrdinary(executor, machine, holder, speed, maxTime, usePower ? energyMultiplier : 0);
            } else if (usePower) {
                AeExactEnergy.fill(machine, resources.nativeEnergyCapacity);
            }
        }
        AeAccess.call(machine, "setWorking", work.active());
        if (!work.active()) {
            return rate(machine, "FASTER");
        }
        speed = work.speed;
        // Progress is widened to long before adding so it can't overflow, then capped at maxTime.
        // Example: maxTime 200 and speed 30 reach 180 after six ticks and 200 on the seventh.
        work.progress = (int) Math.min(maxTime, (long) work.progress + speed);
        AeAccess.call(machine, "setProgress", work.progress);
        // Completion waits while the virtual output refuses the item; progress stays at maxTime
        // and this is retried each tick. Output is the per-run count times the batch, e.g. 2 per
        // run × batch 50 = 100.
        if (work.progress >= maxTime && resources.items[resources.items.length - 1].canAccept(work.output)) {
            resources.items[resources.items.length - 1].addExact(work.output,
                work.batch.multiply(BigInteger.valueOf(work.output.getCount())));
            work.clear();
            AeAccess.call(machine, "setProgress", 0);
            // Clearing currentRecipe forces a fresh recipe lookup next tick, after materialize has
            // refilled the physical slots.
            AeAccess.set(context, "currentRecipe", null);
            materialize(machine);
        }
        changed(machine);
        return rate(machine, "URGENT");
    }

    /**
     * Serves as the recipe test for a machine's context: true when the host is ordinary and one
     * run of the recipe can be allocated from physical plus virtual inputs.
     */
    public static boolean testContext(Object context, Object holder) {
        Object machine = AeAccess.get(context, "host");
        return ordinary(machine) && recipePlan(machine, holder, BigInteger.ONE) != null;
    }

    /**
     * Tries the last recipe first, then the first recipe of the context's type that can run once;
     * onFind is called either way, with null when nothing fits.
     */
    private static void findOrdinaryRecipe(Object machine, Object context) {
        Object last = AeAccess.get(context, "lastRecipe");
        if (last != null && recipePlan(machine, last, BigInteger.ONE) != null) {
            AeAccess.call(context, "onFind", last);
            return;
        }
        AeAccess.set(context, "lastRecipe", null);
        RecipeType type = (RecipeType) AeAccess.get(context, "type");
        Object found = null;
        for (Object holder : ((BlockEntity) machine).getLevel().getRecipeManager().getAllRecipesFor(type)) {
            if (recipePlan(machine, holder, BigInteger.ONE) != null) {
                found = holder;
                break;
            }
        }
        AeAccess.call(context, "onFind", found);
    }

    /**
     * Upper bound on a batch before stock and energy are considered: the block's takeover
     * multiplier, at least 1 and limited by config; inscribers are held to 1 when their
     * parallelism is disabled.
     */
    private static BigInteger theoretical(Object machine, boolean inscriber) {
        return inscriber && !ParallelApiConfig.ae2InscriberParallelismEnabled() ? BigInteger.ONE
            : ParallelApiConfig.limitExactBatch(ParallelNumbers.toBigInteger(RecipeTakeover.multiplierFor((BlockEntity) machine))
                .max(BigInteger.ONE));
    }

    /**
     * Starts a run in gated steps: plan one run to get the stock-limited bound, fund a batch,
     * re-plan at that batch, pay, then commit. Payment comes only after the full-batch plan
     * succeeds, and inputs are taken only after payment, so a failed step leaves inputs untouched
     * and nothing paid.
     */
    @SuppressWarnings("unchecked")
    private static void startOrdinary(Object executor, Object machine, Object holder, int speed, int duration, int energyMultiplier) {
        ItemStack output = ((Function<Object, ItemStack>) AeAccess.get(executor, "outputGetter")).apply(AeAccess.call(holder, "value"));
        Plan single = recipePlan(machine, holder, BigInteger.ONE, output);
        if (single == null) return;
        BigInteger upper = AeBatchAllocation.maxBatch(single.available, single.required, single.accepts, theoretical(machine, false));
        if (upper.signum() <= 0) return;
        // Energy for one run is multiplier × speed × ticks, with ticks rounded up. Example:
        // multiplier 10, speed 30, duration 200 gives (200+29)/30 = 7 ticks and 10×30×7 = 2100.
        long perOperation = (long) energyMultiplier * speed * ((duration + speed - 1L) / speed);
        BigNumber cost = AeExactEnergy.cost(machine, BigInteger.ONE, perOperation);
                BigInteger batch = fundedBatch(machine, cost, upper);
        if (batch.signum() <= 0) return;
        // The single-run plan only proves one run fits, so the allocation is recomputed at the
        // chosen batch and the start is dropped if that fails.
        Plan complete = recipePlan(machine, holder, batch, output);
        if (complete == null) return;
                if (!payBatch(machine, cost, batch)) return;
        complete.commit(machine);
        AeExactResources.Work work = AeExactAccess.resources(machine).work[0];
        work.output = complete.output.copy();
        work.batch = batch;
        work.progress = 0;
        work.speed = speed;
    }

    /**
     * Raises the energy buffer's ceiling to cover cost for the whole upper bound plus the native
     * capacity, then asks how many runs, up to upper, the stored energy pays for. Arithmetic the
     * number type can't handle yields 0, which callers treat as "don't start".
     */
    private static BigInteger fundedBatch(Object machine, BigNumber cost, BigInteger upper) {
        try {
        AeExactResources resources = AeExactAccess.resources(machine);
        AeExactEnergy.fill(machine, BigNumberValues.add(
            BigNumberValues.multiply(cost, BigNumber.valueOf(upper)), resources.nativeEnergyCapacity));
        return AeExactEnergy.affordable(machine, cost, upper);
        } catch (ArithmeticException unsupported) {
            return BigInteger.ZERO;
        }
    }

    /**
     * Charges cost × batch at once; an arithmetic failure counts as an unpaid batch, so no inputs
     * are taken.
     */
    private static boolean payBatch(Object machine, BigNumber cost, BigInteger batch) {
        try {
            return AeExactEnergy.pay(machine, BigNumberValues.multiply(cost, BigNumber.valueOf(batch)));
        } catch (ArithmeticException unsupported) {
            return false;
        }
    }

    /**
     * A lane counts as pending while a run is active or while progress is left over, as during the
     * inscriber's wind-down after its output is settled.
     */
    public static boolean pending(Object machine, int lane) {
        AeExactResources.Work work = AeExactAccess.resources(machine).work[lane];
        return work.active() || work.progress > 0;
    }

    /**
     * Takes the output from the recipe's own result item for this level's registries.
     */
    private static Plan recipePlan(Object machine, Object holder, BigInteger batch) {
        Object recipe = AeAccess.call(holder, "value");
        ItemStack output = (ItemStack) AeAccess.call(recipe, "getResultItem", ((BlockEntity) machine).getLevel().registryAccess());
        return recipePlan(machine, holder, batch, output);
    }

    /**
     * Allocates recipe samples over every input source for the given batch, or returns null when
     * the output can't be placed, a sample has a negative amount or the batch can't be covered.
     * The last virtual slot is the output, so the first items.length - 1 virtual slots pair with
     * the physical input slots by index.
     */
    @SuppressWarnings("unchecked")
    private static Plan recipePlan(Object machine, Object holder, BigInteger batch, ItemStack output) {
        AeExactResources resources = AeExactAccess.resources(machine);
        Object recipe = AeAccess.call(holder, "value");
        int inputs = resources.items.length - 1;
        // Both the virtual output and the physical output slot must be able to take the result;
        // the physical slot must be empty or hold the same item.
        if (output.isEmpty() || !resources.items[inputs].canAccept(output)) return null;
        Object physicalInput = AeAccess.call(machine, "getInput");
        Object physicalOutput = AeAccess.call(machine, "getOutput");
        ItemStack existing = (ItemStack) AeAccess.call(physicalOutput, "getStackInSlot", 0);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, output)) return null;
        List<Object> samples = (List<Object>) AeAccess.call(recipe, "getSample");
        // Source layout: physical inputs, then virtual inputs, then the physical tank, then the
        // virtual fluid. Example with 3 inputs: sources 0–2 physical, 3–5 virtual, 6 tank, 7
        // virtual fluid, 8 in all.
        int sources = inputs * 2 + 2;
        BigInteger[] available = new BigInteger[sources];
        Object[] templates = new Object[sources];
        for (int i = 0; i < inputs; i++) {
            ItemStack physical = (ItemStack) AeAccess.call(physicalInput, "getStackInSlot", i);
            templates[i] = physical.copy();
            available[i] = BigInteger.valueOf(physical.getCount());
            templates[inputs + i] = resources.items[i].template();
            available[inputs + i] = resources.items[i].count();
        }
        int fluidIndex = inputs * 2;
        net.neoforged.neoforge.fluids.FluidStack physicalFluid = physicalFluid(machine);
        templates[fluidIndex] = physicalFluid;
        // The fluid template has amount 1; the real amount is read separately from the tank.
        available[fluidIndex] = physicalFluid.isEmpty() ? BigInteger.ZERO : physicalFluidCount(machine);
            templates[fluidIndex + 1] = resources.fluid.template();
            available[fluidIndex + 1] = resources.fluid.count();
        BigInteger[] required = new BigInteger[samples.size()];
        boolean[][] accepts = new boolean[samples.size()][sources];
        for (int i = 0; i < samples.size(); i++) {
            Object sample = samples.get(i);
            required[i] = BigInteger.valueOf(((Number) AeAccess.call(sample, "getAmount")).longValue());
            if (required[i].signum() < 0) return null;
            Predicate<Object> predicate = (Predicate<Object>) AeAccess.call(sample, "getIngredient");
            for (int j = 0; j < sources; j++) {
                // Empty sources are never marked acceptable, so the allocator can't plan draws
                // from them; a source must pass both the sample's type check and its ingredient
                // predicate.
                if (available[j].signum() > 0) {
                    accepts[i][j] = (Boolean) AeAccess.call(sample, "checkType", templates[j]) && predicate.test(templates[j]);
                }
            }
        }
        BigInteger[][] allocation = AeBatchAllocation.allocate(available, required, accepts, batch);
        return allocation == null ? null : new Plan(output, physicalInput, available, templates, required, accepts, allocation, inputs);
    }

    /**
     * Holds a computed plan; allocation has a row per sample and a column per source, and commit
     * subtracts each column's total from that source.
     */
    private record Plan(ItemStack output, Object physical, BigInteger[] available,
                        Object[] templates, BigInteger[] required, boolean[][] accepts, BigInteger[][] allocation, int inputs) {
        void commit(Object machine) {
            AeExactResources resources = AeExactAccess.resources(machine);
            // The changing flag stays raised for the whole commit and is lowered in finally, even
            // when a reservation fails.
            resources.changing = true;
            try {
                for (int j = 0; j < available.length; j++) {
                    BigInteger used = BigInteger.ZERO;
                    for (BigInteger[] row : allocation) used = used.add(row[j]);
                    if (used.signum() == 0) continue;
                    // Physical slots are rewritten to their remainder, which fits an int because
                    // it is at most the slot's original count. Virtual sources must still hold the
                    // planned amount, otherwise the commit aborts with an exception.
                    if (j < inputs) {
                        ItemStack template = (ItemStack) templates[j];
                        BigInteger remaining = available[j].subtract(used);
                        AeAccess.call(physical, "setItemDirect", j, remaining.signum() == 0 ? ItemStack.EMPTY
                            : template.copyWithCount(remaining.intValueExact()));
                    } else if (j < inputs * 2) {
                        if (!resources.items[j - inputs].removeExact(used)) throw new IllegalStateException("Reserved AE input disappeared");
                    } else if (j == inputs * 2) {
                        // The tank is set to what is left; zero empties it.
                        setPhysicalFluid(machine, available[j].subtract(used));
                    } else if (!resources.fluid.removeExact(used)) {
                        throw new IllegalStateException("Reserved AE fluid disappeared");
                    }
                }
            } finally {
                resources.changing = false;
            }
        }
    }

    /**
     * Amount in the first tank slot; 0 for machines without a fluid tank or with an empty slot,
     * and never negative.
     */
    static BigInteger physicalFluidCount(Object machine) {
        if (!AeExactAccess.hasFluid(machine)) return BigInteger.ZERO;
        Object stack = AeAccess.call(AeAccess.call(machine, "getTank"), "getStack", 0);
        return stack == null ? BigInteger.ZERO : BigInteger.valueOf(((Number) AeAccess.call(stack, "amount")).longValue()).max(BigInteger.ZERO);
    }

    /**
     * Returns a one-unit stack of the tank's fluid for ingredient matching, or an empty stack.
     */
    static net.neoforged.neoforge.fluids.FluidStack physicalFluid(Object machine) {
        if (!AeExactAccess.hasFluid(machine)) return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        Object stack = AeAccess.call(AeAccess.call(machine, "getTank"), "getStack", 0);
        if (stack == null) return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        return (net.neoforged.neoforge.fluids.FluidStack) AeAccess.call(AeAccess.call(stack, "what"), "toStack", 1);
    }

    /**
     * Zero clears the slot; any other amount rebuilds a generic stack with the old slot's key, so
     * the slot must already hold that fluid. Amounts beyond long range throw from longValueExact.
     */
    static void setPhysicalFluid(Object machine, BigInteger amount) {
        Object tank = AeAccess.call(machine, "getTank");
        Object old = AeAccess.call(tank, "getStack", 0);
        if (amount.signum() == 0) {
            AeAccess.call(tank, "setStack", 0, null);
        } else {
            try {
                Class<?> generic = AeAccess.type(machine, "appeng.api.stacks.GenericStack");
                Class<?> key = AeAccess.type(machine, "appeng.api.stacks.AEKey");
                Object stack = generic.getConstructor(key, long.class)
                    .newInstance(AeAccess.call(old, "what"), amount.longValueExact());
                AeAccess.call(tank, "setStack", 0, stack);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Moves virtual items into the matching physical internal slot at the same index, filling each
     * up to the smaller of the item's max stack size and the slot limit; a slot holding a
     * different item is skipped. Example: limit 64, physical 10, virtual 1000 moves 54 and leaves
     * 946 virtual.
     */
    @SuppressWarnings("unchecked")
    public static void materialize(Object machine) {
        if (!server(machine) || !AeExactAccess.managed(machine)) return;
        AeExactResources resources = AeExactAccess.resources(machine);
        Object inventory = AeAccess.call(machine, "getInternalInventory");
        resources.changing = true;
        boolean movedAny = false;
        try {
            for (int i = 0; i < resources.items.length; i++) {
                VirtualItemSlot virtual = resources.items[i];
                if (virtual.isEmpty()) continue;
                ItemStack physical = (ItemStack) AeAccess.call(inventory, "getStackInSlot", i);
                ItemStack item = virtual.template();
                if (!physical.isEmpty() && !ItemStack.isSameItemSameComponents(physical, item)) continue;
                int limit = Math.min(item.getMaxStackSize(), ((Number) AeAccess.call(inventory, "getSlotLimit", i)).intValue());
                int free = Math.max(0, limit - physical.getCount());
                // moved never exceeds free, which is an int, so intValueExact can't fail here.
                int moved = virtual.count().min(BigInteger.valueOf(free)).intValueExact();
                if (moved == 0) continue;
                virtual.removeExact(BigInteger.valueOf(moved));
                AeAccess.call(inventory, "setItemDirect", i, item.copyWithCount(physical.getCount() + moved));
                movedAny = true;
            }
        } finally {
            resources.changing = false;
        }
        // Notifies only when something actually moved, so a pass with nothing to do doesn't wake
        // the machine.
        if (movedAny) changed(machine);
    }

    /**
     * Handles one inscriber lane per call; lane n uses virtual slots 4n to 4n+3, with 4n+3 as
     * output. A run has three phases: progress climbs to 201, eight steps later the output is
     * settled into the virtual output, then the lane winds down before clearing.
     */
    public static Object tickInscriber(Object machine, Object thread, int lane) {
        if (!server(machine)) {
            return rate(machine, "SLEEP");
        }
        AeExactEnergy.configure(machine);
        AeExactResources resources = AeExactAccess.resources(machine);
        materialize(machine);
        AeExactResources.Work work = resources.work[lane];
        int speed = speed(machine);
        // A lane starts only when fully idle; progress left over from a settled run blocks a new
        // start until the wind-down clears it.
        if (!work.active() && work.progress == 0) {
            startInscriber(machine, thread, lane, speed);
        }
        // Only lane 0 refills the native energy buffer, so a multi-lane machine doesn't top it up
        // once per lane.
        if (lane == 0 && !work.active()) {
            AeExactEnergy.fill(machine, resources.nativeEnergyCapacity);
        }
        boolean settledNow = false;
        if (work.active()) {
            speed = work.speed;
            // Progress caps at 201, one past the displayed maximum of 200; reaching 201 sets the
            // thread's smash flag and restarts the step counter. Example: speed 5 reaches 201
            // after 41 ticks.
            if (work.progress < 201) {
                work.progress = Math.min(201, work.progress + speed);
                AeAccess.call(thread, "setProcessingTime", Math.min(200, work.progress));
                if (work.progress == 201) {
                    AeAccess.call(thread, "setSmash", true);
                    work.finalStep = 0;
                }
            } else {
                work.finalStep++;
                // On the eighth step the batch's output is deposited; if the virtual output
                // refuses it, the step is undone and retried next tick.
                if (work.finalStep == 8) {
                    VirtualItemSlot output = resources.items[lane * 4 + 3];
                    if (!output.canAccept(work.output)) {
                        work.finalStep--;
                        return rate(machine, "URGENT");
                    }
                    output.addExact(work.output, work.batch.multiply(BigInteger.valueOf(work.output.getCount())));
                    work.output = ItemStack.EMPTY;
                    // settledNow keeps the wind-down below from counting a step in the same tick
                    // as the deposit.
                    settledNow = true;
                    materialize(machine);
                }
            }
            changed(machine);
        }
        // Wind-down continues the step counter from 8; at 16, eight ticks after settling, the lane
        // is cleared and the thread's smash flag, processing time and cached task are reset.
        if (work.progress == 201 && !work.active() && !settledNow) {
            if (++work.finalStep >= 16) {
                work.clear();
                AeAccess.call(thread, "setSmash", false);
                AeAccess.call(thread, "setProcessingTime", 0);
                    AeAccess.set(thread, "cachedTask", null);
            }
            changed(machine);
        }
        boolean exported = AeExactOutput.inscriber(machine, thread, lane);
        // Exporting output or any unfinished lane keeps the machine at the urgent rate; otherwise
        // it slows down.
        return rate(machine, exported || work.active() || work.progress > 0 ? "URGENT" : "SLOWER");
    }

    /**
     * Maps the installed speed-card count to progress per tick: 0→2, 1→3, 2→5, 3→10, 4→50; any
     * other count also gives 2.
     */
    private static int speed(Object machine) {
        Object upgrades = AeAccess.call(machine, "getUpgrades");
        Object speedCard;
        try {
            speedCard = AeAccess.type(machine, "appeng.core.definitions.AEItems").getField("SPEED_CARD").get(null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
        int installed = ((Number) AeAccess.call(upgrades, "getInstalledUpgrades", speedCard)).intValue();
        return switch (installed) { case 1 -> 3; case 2 -> 5; case 3 -> 10; case 4 -> 50; default -> 2; };
    }

    /**
     * Starts an inscriber run on a lane from the thread's current task. Slot 2 is always consumed;
     * slots 0 and 1 only for press recipes and only when filled. The batch is bounded by
     * parallelism and, for each consumed slot, by its physical count plus the virtual count when
     * the virtual template matches it.
     */
    @SuppressWarnings("unchecked")
    private static void startInscriber(Object machine, Object thread, int lane, int speed) {
        AeExactResources resources = AeExactAccess.resources(machine);
        AeExactResources.Work work = resources.work[lane];
        if (work.progress > 0) return;
        Object recipe = AeAccess.call(thread, "getTask");
        if (recipe == null) return;
        ItemStack result = (ItemStack) AeAccess.call(recipe, "getResultItem");
        VirtualItemSlot output = resources.items[lane * 4 + 3];
        if (result.isEmpty() || !output.canAccept(result)) return;
        Object inventory = AeAccess.call(thread, "getInternalInventory");
        ItemStack physicalOutput = (ItemStack) AeAccess.call(inventory, "getStackInSlot", 3);
        // The physical output slot 3 must be empty or already hold the result.
        if (!physicalOutput.isEmpty() && !ItemStack.isSameItemSameComponents(physicalOutput, result)) return;
        boolean press = "PRESS".equals(((Enum<?>) AeAccess.call(recipe, "getProcessType")).name());
        BigInteger upper = theoretical(machine, true);
        BigInteger[] consume = new BigInteger[3];
        ItemStack[] physical = new ItemStack[3];
        for (int i = 0; i < 3; i++) {
            physical[i] = (ItemStack) AeAccess.call(inventory, "getStackInSlot", i);
            boolean consumed = i == 2 || press && !physical[i].isEmpty();
            consume[i] = consumed ? BigInteger.ONE : BigInteger.ZERO;
            if (consumed) {
                VirtualItemSlot virtual = resources.items[lane * 4 + i];
                BigInteger count = BigInteger.valueOf(physical[i].getCount());
                if (!virtual.isEmpty() && ItemStack.isSameItemSameComponents(physical[i], virtual.template())) {
                    count = count.add(virtual.count());
                }
                upper = upper.min(count);
            }
        }
        if (upper.signum() <= 0) return;
        // Energy per run is 10 × speed × ((200 + speed) / speed), matching the ticks needed to
        // reach 201. Example: speed 5 gives 205/5 = 41 and 10×5×41 = 2050; speed 2 gives 10×2×101
        // = 2020.
        BigNumber perOperation = AeExactEnergy.cost(machine, BigInteger.ONE, 10L * speed * ((200L + speed) / speed));
        BigInteger batch = fundedBatch(machine, perOperation, upper);
        if (batch.signum() <= 0 || !payBatch(machine, perOperation, batch)) return;
        resources.changing = true;
        try {
            for (int i = 0; i < 3; i++) {
                if (consume[i].signum() <= 0) continue;
                // Each consumed slot gives from its physical stack first, then the rest from the
                // virtual slot. Example: batch 100 with 64 physical empties the slot and removes
                // 36 virtual; if the virtual template differed, upper already kept the batch
                // within the physical count.
                BigInteger fromPhysical = batch.min(BigInteger.valueOf(physical[i].getCount()));
                int left = physical[i].getCount() - fromPhysical.intValueExact();
                BigInteger remainder = batch.subtract(fromPhysical);
                if (remainder.signum() > 0 && !resources.items[lane * 4 + i].removeExact(remainder)) {
                    throw new IllegalStateException("AE Inscriber input reservation failed");
                }
                AeAccess.call(inventory, "setItemDirect", i, left == 0 ? ItemStack.EMPTY
                    : physical[i].copyWithCount(left));
            }
        } finally {
            resources.changing = false;
        }
        // Progress stays 0 so the next tick's advance begins the run; clearing cachedTask makes
        // the thread re-resolve its task.
        work.output = result.copy();
        work.batch = batch;
        work.speed = speed;
        AeAccess.set(thread, "cachedTask", null);
        changed(machine);
    }
}
