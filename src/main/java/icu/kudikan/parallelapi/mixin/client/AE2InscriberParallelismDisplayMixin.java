/*
 * Draws exact amounts on AE2 screens after each slot and adds an energy readout once the labels
 * are drawn. A per-screen flag is cleared when a slot starts rendering and set through
 * decorationSeen when the slot-count wrapper has already handled that slot, so the TAIL hook draws
 * the exact slot overlay only for slots nothing else decorated.
 */
package icu.kudikan.parallelapi.mixin.client;

import icu.kudikan.parallelapi.ae2.AeExactDisplay;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "appeng.client.gui.AEBaseScreen", remap = false)
public abstract class AE2InscriberParallelismDisplayMixin implements AeExactDisplay.SlotFrame {
    @Unique private boolean parallelapi$slotDecorated;

    @Override public void parallelapi$decorationSeen() { parallelapi$slotDecorated = true; }
    @Inject(method = "renderSlot", at = @At("HEAD"), remap = false) private void parallelapi$beginSlot(GuiGraphics graphics, Slot slot, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Cleared at the start of every slot so a decoration reported for the previous slot cannot
        // suppress this one.
        parallelapi$slotDecorated = false;
    }
    @Inject(method = "renderSlot", at = @At("TAIL"), remap = false) private void parallelapi$exactSlot(GuiGraphics graphics, Slot slot, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (!parallelapi$slotDecorated) AeExactDisplay.slot(this, graphics, slot);
    }

    @Inject(method = "renderLabels", at = @At("TAIL"), remap = false)
    private void parallelapi$energy(GuiGraphics graphics, int mouseX, int mouseY, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        AeExactDisplay.energy(this, graphics);
    }
}
