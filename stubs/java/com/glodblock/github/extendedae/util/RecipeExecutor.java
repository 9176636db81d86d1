// Stand-in for ExtendedAE's com.glodblock.github.extendedae.util.RecipeExecutor: runs one recipe at a time on an
// IRecipeMachine: progress rises by the speed each tick (paid energyMultiplier AE per speed step through the machine's
// buffer when usePower), and at maxTime the inputs are used and outputGetter's result goes into the output slot.
// execute(int, boolean) is a mixin target of parallelapi, which reads machine, maxTime, energyMultiplier and
// outputGetter through reflection.
package com.glodblock.github.extendedae.util;

import appeng.api.networking.ticking.TickRateModulation;
import appeng.blockentity.grid.AENetworkedPoweredBlockEntity;
import com.glodblock.github.extendedae.api.IRecipeMachine;
import com.glodblock.github.glodium.recipe.CommonRecipeContext;
import java.util.function.Function;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeExecutor<R extends Recipe<?>> {
    private final IRecipeMachine<R, ?> machine;
    private final Function<R, ItemStack> outputGetter;
    private final int maxTime;
    private final int energyMultiplier;

    public RecipeExecutor(IRecipeMachine<R, ?> machine, Function<R, ItemStack> outputGetter, int maxTime, int energyMultiplier) {
        this.machine = machine;
        this.outputGetter = outputGetter;
        this.maxTime = maxTime;
        this.energyMultiplier = energyMultiplier;
    }

    public TickRateModulation execute(int speed, boolean usePower) {
        CommonRecipeContext<R> context = machine.getContext();
        if (context.currentRecipe == null && context.shouldTick()) context.findRecipe();
        RecipeHolder<R> holder = context.currentRecipe;
        if (holder == null) {
            machine.setWorking(false);
            machine.setProgress(0);
            return TickRateModulation.SLEEP;
        }
        speed = Math.max(1, Math.min(maxTime, speed));
        if (usePower && machine instanceof AENetworkedPoweredBlockEntity powered && !powered.usePower((double) energyMultiplier * speed)) {
            machine.setWorking(false);
            return TickRateModulation.FASTER;
        }
        machine.setWorking(true);
        machine.setProgress(Math.min(maxTime, machine.getProgress() + speed));
        if (machine.getProgress() >= maxTime) {
            ItemStack output = outputGetter.apply(holder.value());
            if (!machine.getOutput().insertItem(0, output, true).isEmpty()) return TickRateModulation.SLOWER;
            if (context.runRecipe(holder)) machine.getOutput().insertItem(0, output, false);
            machine.setProgress(0);
            context.currentRecipe = null;
            context.onInvChange();
        }
        return TickRateModulation.URGENT;
    }
}
