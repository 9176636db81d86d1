/*
 * Replaces the sawmill output handler whenever either output slot has an enabled exact storage,
 * and writes main and secondary outputs as BigInteger totals; otherwise every call goes to the
 * baseline handler. The space check is still left to the baseline, after the batch is capped at 64
 * operations when the secondary chance is random. handleOutput maps the reported count to real
 * operations through NativeRecipeBatch. A chance of 1 yields the maximum secondary output per
 * operation, a random chance draws once per operation, and a chance of 0 yields no secondary
 * output. Secondary draws are merged by item and components before they are inserted.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.api.recipes.outputs.OutputHelper;

import net.minecraft.world.item.ItemStack;

/** Wraps Mekanism's sawmill output handler so main and chance outputs go to exact storages. */
public final class NativeSawmillOutputHandler {
    private NativeSawmillOutputHandler() {}

    public static IOutputHandler<SawmillRecipe.ChanceOutput> wrap(IInventorySlot main, IInventorySlot secondary,
                                             IOutputHandler<SawmillRecipe.ChanceOutput> baseline) {
        return new IOutputHandler<>() {
            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, SawmillRecipe.ChanceOutput output) {
                Double chance = NativeRecipeBatch.sawmillSecondaryChance();
                NativeResourceStorage<ItemStack> mainExact = NativeOutputHandlers.exact(main);
                NativeResourceStorage<ItemStack> secondaryExact = NativeOutputHandlers.exact(secondary);
                // A null chance means the running recipe was not recognised as a sawmill, so it is
                // treated like a random chance and capped at 64 draws.
                if ((mainExact != null || secondaryExact != null)
                    && (chance == null || (chance.doubleValue() != 0.0D && chance.doubleValue() != 1.0D))) {
                    NativeRecipeBatch.bound(tracker, BigInteger.valueOf(64L));
                }
                baseline.calculateOperationsCanSupport(tracker, output);
            }

            @Override
            public void handleOutput(SawmillRecipe.ChanceOutput output, int reportedOperations) {
                // With neither slot exact, the baseline handles everything, including the
                // secondary roll.
                if (NativeOutputHandlers.exact(main) == null && NativeOutputHandlers.exact(secondary) == null) {
                    baseline.handleOutput(output, reportedOperations);
                    return;
                }
                if (reportedOperations <= 0) return;
                // Reported counts become real batch operations, so a settled bound of B with
                // report P yields B.
                BigInteger operations = NativeRecipeBatch.operations(reportedOperations);
                Double chance = NativeRecipeBatch.sawmillSecondaryChance();
                List<Amount> secondaryDraws = new ArrayList<>();
                if (chance != null && chance.doubleValue() == 1.0D) {
                    add(secondaryDraws, output.getMaxSecondaryOutput(), operations);
                } else if (chance == null || chance.doubleValue() != 0.0D) {
                    // intValueExact throws above the int range; the 64-draw cap set during the
                    // space check should keep the count small enough to reach the next test.
                    int perBlockDraws = operations.intValueExact();
                    if (perBlockDraws > 64) {
                        throw new IllegalStateException("Stochastic sawmill batch exceeds 64 individual draws");
                    }
                    ItemStack draw = output.getSecondaryOutput();
                    for (int i = 0; i < perBlockDraws; i++) {
                        add(secondaryDraws, draw, BigInteger.ONE);
                        // The first draw comes from getSecondaryOutput and each later one from
                        // nextSecondaryOutput, so 3 draws make one get call and two next calls.
                        if (i + 1 < perBlockDraws) draw = output.nextSecondaryOutput();
                    }
                }
                // The main output is inserted before any secondary output.
                emit(main, output.getMainOutput(), operations);
                for (Amount amount : secondaryDraws) emitAmount(secondary, amount.template, amount.count);
            }
        };
    }

    private static void add(List<Amount> amounts, ItemStack template, BigInteger operations) {
        // Empty stacks and zero operations add nothing. Matching entries are merged by item and
        // components, so five draws of the same item make one entry with a summed count.
        if (template.isEmpty() || operations.signum() == 0) return;
        BigInteger total = BigInteger.valueOf(template.getCount()).multiply(operations);
        for (Amount amount : amounts) {
            if (ItemStack.isSameItemSameComponents(amount.template, template)) {
                amount.count = amount.count.add(total); return;
            }
        }
        // A count-1 copy is stored as the resource template; the real total is held separately in
        // count.
        amounts.add(new Amount(template.copyWithCount(1), total));
    }

    private static void emit(IInventorySlot slot, ItemStack template, BigInteger operations) {
        if (!template.isEmpty()) emitAmount(slot, template, BigInteger.valueOf(template.getCount()).multiply(operations));
    }

    private static void emitAmount(IInventorySlot slot, ItemStack template, BigInteger amount) {
        // A slot without exact storage gets one normal Mekanism output of the whole amount, which
        // throws if the amount exceeds the int range.
        if (!NativeOutputHandlers.outputExact(slot, template, amount)) {
            OutputHelper.getOutputHandler(slot, CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_OUTPUT_SPACE)
                .handleOutput(template.copyWithCount(amount.intValueExact()), 1);
        }
    }

    private static final class Amount {
        /**
         * Template is fixed once created; count is the running total for that item.
         */
        final ItemStack template; BigInteger count;
        Amount(ItemStack template, BigInteger count) { this.template = template; this.count = count; }
    }
}
