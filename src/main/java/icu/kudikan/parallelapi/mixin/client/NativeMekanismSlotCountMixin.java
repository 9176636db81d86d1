/*
 * Wraps the item-decoration call made while a container screen draws slot contents. On screens
 * that implement AeExactDisplay.SlotFrame it reports the decoration to the frame. When there is no
 * explicit label and the drawn item matches the slot's real item, it draws the exact projected
 * count instead of the stack count. Otherwise, on a Mekanism inventory slot backed by an enabled
 * NativeResourceStorage, a missing label is replaced with the compacted stored amount.
 */
package icu.kudikan.parallelapi.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import icu.kudikan.parallelapi.CompactNumberDisplay;
import icu.kudikan.parallelapi.ae2.AeExactDisplay;
import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;

import mekanism.common.inventory.container.slot.InventoryContainerSlot;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractContainerScreen.class)
public abstract class NativeMekanismSlotCountMixin {
    @WrapOperation(
            method = "renderSlotContents",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;renderItemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V")
    )
    private void parallelapi$count(
            GuiGraphics graphics,
            Font font,
            ItemStack item,
            int x,
            int y,
            String label,
            Operation<Void> original,
            @Local(argsOnly = true) Slot slot
    ) {
        if (this instanceof AeExactDisplay.SlotFrame frame) {
            // Reported before the projection check, so the frame's end-of-slot exact overlay is
            // skipped for this slot either way.
            frame.parallelapi$decorationSeen();
            ItemStack physical = slot.getItem();
            // True when a non-empty drawn item differs from what the slot holds in presence,
            // count, item or components; such previews keep their normal decoration.
            boolean nativePreview = !item.isEmpty()
                    && (physical.isEmpty() || item.getCount() != physical.getCount() || !ItemStack.isSameItemSameComponents(item, physical));
            AeExactDisplay.Projection projection = label == null && !nativePreview
                    ? AeExactDisplay.projection(this, slot)
                    : null;
            if (projection != null) {
                if (item.isEmpty()) graphics.renderItem(projection.icon(), x, y);
                // An empty label stops the default stack count from being printed, so only the
                // projected count appears.
                original.call(graphics, font, item, x, y, "");
                AeExactDisplay.count(graphics, slot, projection.count());
                return;
            }
        }
        // The loaded check comes first so the Mekanism slot type is only tested when Mekanism is
        // present.
        if (label == null && ModList.get().isLoaded("mekanism")
                && slot instanceof InventoryContainerSlot nativeSlot
                && nativeSlot.getInventorySlot() instanceof NativeResourceStorage<?> storage
                && storage.parallelapi$isEnabled()) {
            label = CompactNumberDisplay.compact(storage.parallelapi$amount(), 1);
        }
        original.call(graphics, font, item, x, y, label);
    }
}
