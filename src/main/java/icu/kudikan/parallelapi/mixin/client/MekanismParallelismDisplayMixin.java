/*
 * After a Mekanism GUI draws its labels, writes the translated parallel label with the compact
 * multiplier at (6, 18) in teal, without shadow. The block entity comes from
 * NativeMekanismRecipeParallelism and the multiplier from the client display cache. Nothing is
 * drawn when the unified UI is enabled or the multiplier is one.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.NativeMekanismRecipeMachine;
import icu.kudikan.parallelapi.NativeMekanismRecipeParallelism;
import icu.kudikan.parallelapi.ParallelDisplay;
import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.SharedParallelismConsumer;
import icu.kudikan.parallelapi.client.ParallelismDisplayCache;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

@Pseudo
@Mixin(targets = "mekanism.client.gui.GuiMekanism", remap = false)
public abstract class MekanismParallelismDisplayMixin {

    @Inject(method = "renderLabels", at = @At("TAIL"), remap = false)
    private void parallelapi$drawParallelism(
            GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo ci
    ) {
        if (RecipeTakeover.unifiedUiEnabled()) return;

        BlockEntity machine = NativeMekanismRecipeParallelism.machineFromGui(this);
        // Only NativeMekanismRecipeMachine block entities get the label; a null result fails the
        // first test, and any SharedParallelismConsumer is skipped even when it is also a recipe
        // machine.
        if (machine == null
                || !(machine instanceof NativeMekanismRecipeMachine)
                || machine instanceof SharedParallelismConsumer) {
            return;
        }

        AbsoluteInteger multiplier = ParallelismDisplayCache.multiplier(machine);
        // A multiplier equal to one leaves the screen unchanged.
        if (ParallelNumbers.isOne(multiplier)) return;

        Component label = Component.translatable(
                "gui.parallelapi.parallel",
                ParallelDisplay.compact(multiplier)
        );
        graphics.drawString(
                Minecraft.getInstance().font,
                label,
                6,
                18,
                0x55E0C8,
                false
        );
    }
}
