/*
 * After an AE2 screen draws its labels, writes a translated parallel label with the compact
 * multiplier at (6, 18) in teal, without shadow. The machine comes from
 * ExtendedAeParallelismDisplay and the multiplier from the client display cache; nothing is drawn
 * when the unified UI is enabled, the screen has no machine, or the multiplier is one.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.ParallelDisplay;
import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.ae2.ExtendedAeParallelismDisplay;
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
@Mixin(targets = "appeng.client.gui.AEBaseScreen", remap = false)
public abstract class ExtendedAeParallelismDisplayMixin {

    @Inject(method = "renderLabels", at = @At("TAIL"), remap = false)
    private void parallelapi$drawExtendedAeParallelism(
            GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo ci
    ) {
        // Returns before any lookup when the unified UI is enabled, so none of the work below
        // runs.
        if (RecipeTakeover.unifiedUiEnabled()) return;

        BlockEntity machine = ExtendedAeParallelismDisplay.machineFromScreen(this);
        if (machine == null) return;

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
