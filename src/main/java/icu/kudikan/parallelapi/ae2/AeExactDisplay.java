/*
 * Finds the managed AE2 machine behind an upgradeable-menu screen, then draws its virtual energy
 * line and overlays slots with virtual totals. projection maps a menu slot to an index in the
 * machine's virtual item array, or to its fluid tank, and adds any matching physical stack count.
 * slot draws the virtual icon only into physically empty slots, then paints a compact count label.
 * Menus, inventories and AE2 types are reached reflectively through AeAccess.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.ParallelDisplay;
import icu.kudikan.parallelapi.energy.BigNumberValues;
import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;
import icu.kudikan.parallelapi.inventory.VirtualItemSlot;

import java.math.BigInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Client-only slot icon and count projection for one exact AE2 menu. */
public final class AeExactDisplay {
    private AeExactDisplay() {
    }

    public static net.minecraft.world.level.block.entity.BlockEntity machine(Object screen) {
        Object menu = AeAccess.call(screen, "getMenu");
        // Screens whose menu is not an UpgradeableMenu yield null, which every caller treats as
        // nothing to draw.
        if (!AeAccess.type(screen, "appeng.menu.implementations.UpgradeableMenu").isInstance(menu)) {
            return null;
        }
        Object host = AeAccess.call(menu, "getHost");
        // The host must be both a block entity and managed.
        return host instanceof net.minecraft.world.level.block.entity.BlockEntity block
                && AeExactAccess.managed(host) ? block : null;
    }

    public static void energy(Object screen, GuiGraphics graphics) {
        net.minecraft.world.level.block.entity.BlockEntity machine = machine(screen);
        if (machine == null) {
            return;
        }
        VirtualEnergyBuffer energy = AeExactAccess.resources(machine).energy;
        // Drawn twelve pixels above the screen origin, showing stored and capacity in AE.
        graphics.drawString(Minecraft.getInstance().font, "AE "
                + BigNumberValues.display(energy.storedNumber()) + " / "
                + BigNumberValues.display(energy.capacityNumber()), 6, -12, 0x55E0C8, false);
    }

    public static void slot(Object screen, GuiGraphics graphics, Slot slot) {
        Projection projection = projection(screen, slot);
        if (projection == null) {
            return;
        }
        // The icon is skipped when a real item is present, so the physical item stays visible
        // beneath the count.
        if (slot.getItem().isEmpty()) {
            graphics.renderItem(projection.icon(), slot.x, slot.y);
        }
        count(graphics, slot, projection.count());
    }

    public static Projection projection(Object screen, Slot slot) {
        // Inactive slots and slots at negative coordinates get no projection.
        if (!slot.isActive() || slot.x < 0 || slot.y < 0) {
            return null;
        }
        net.minecraft.world.level.block.entity.BlockEntity machine = machine(screen);
        if (machine == null || !AeAccess.type(machine, "appeng.menu.slot.AppEngSlot").isInstance(slot)) {
            return null;
        }
        AeExactResources resources = AeExactAccess.resources(machine);
        Object inventory = AeAccess.call(slot, "getInventory");
        int index = ((Number) AeAccess.get(slot, "invSlot")).intValue();
        int exactSlot = -1;
        // Three layouts are handled: a single-lane machine maps its internal inventory index
        // directly, a multi-lane machine offsets by lane, and an ordinary machine maps input,
        // output and tank slots.
        if (!AeExactAccess.ordinary(machine) && resources.work.length == 1) {
            if (inventory == AeAccess.call(machine, "getInternalInventory")) {
                exactSlot = index;
            }
        } else if (!AeExactAccess.ordinary(machine)) {
            // Each lane exposes its own inventory of four exact slots.
            for (int lane = 0; lane < resources.work.length; lane++) {
                if (inventory == AeAccess.call(machine, "getIndexInventory", lane)) {
                    // For example, lane 2 at index 1 maps to exact slot 9.
                    exactSlot = lane * 4 + index;
                }
            }
        } else if (inventory == AeAccess.call(machine, "getInput")) {
            exactSlot = index;
        } else if (inventory == AeAccess.call(machine, "getOutput")) {
            // The output slot always maps to the last virtual item.
            exactSlot = resources.items.length - 1;
        } else if (AeExactAccess.hasFluid(machine) && tankSlot(screen, machine, slot)) {
            // The fluid total adds physical and virtual amounts, yet an empty virtual fluid yields
            // no projection even if physical fluid exists.
            BigInteger count = AeExactProcessing.physicalFluidCount(machine).add(resources.fluid.count());
            if (resources.fluid.isEmpty()) {
                return null;
            }
            Object key = AeAccess.call(AeAccess.type(machine, "appeng.api.stacks.AEFluidKey"),
                    "of", resources.fluid.template());
            // The fluid is wrapped as a generic-stack item of amount 1 solely to serve as the
            // icon.
            ItemStack display = (ItemStack) AeAccess.call(AeAccess.type(machine, "appeng.api.stacks.GenericStack"),
                    "wrapInItemStack", key, 1L);
            return new Projection(display, count);
        }
        // A slot from an unmatched inventory keeps -1 and is rejected here with out-of-range
        // indexes.
        if (exactSlot < 0 || exactSlot >= resources.items.length || resources.items[exactSlot].isEmpty()) {
            return null;
        }
        ItemStack physical = slot.getItem();
        VirtualItemSlot virtual = resources.items[exactSlot];
        BigInteger total = virtual.count();
        // A matching physical stack adds to the virtual count, for example 1000 virtual plus 64
        // physical shows 1064.
        if (!physical.isEmpty() && ItemStack.isSameItemSameComponents(physical, virtual.template())) {
            total = total.add(BigInteger.valueOf(physical.getCount()));
        }
        // A physical item that differs from the virtual template suppresses the projection
        // entirely.
        if (!physical.isEmpty() && !ItemStack.isSameItemSameComponents(physical, virtual.template())) {
            return null;
        }
        return new Projection(virtual.visibleStack(), total);
    }

    private static boolean tankSlot(Object screen, Object machine, Slot slot) {
        try {
            return (Boolean) AeAccess.call(AeAccess.call(screen, "getMenu"), "isTank", slot);
        } catch (IllegalStateException absent) {
            return false;
        }
    }

    public static void count(GuiGraphics graphics, Slot slot, BigInteger count) {
        String label = ParallelDisplay.compact(count, 1);
        Font font = Minecraft.getInstance().font;
        // Labels wider than 18 pixels shrink to fit; a 36-pixel label scales to 0.5.
        float scale = Math.min(1.0F, 18.0F / Math.max(1, font.width(label)));
        graphics.pose().pushPose();
        // Raises the overlay in depth so it is drawn above item renders.
        graphics.pose().translate(0.0F, 0.0F, 220.0F);
        // Darkens the lower half of the slot behind the label.
        graphics.fill(slot.x - 1, slot.y + 9, slot.x + 18, slot.y + 18, 0xC0000000);
        // Anchors at the slot's bottom-right corner, lifted by the scaled text height; the
        // negative x offset below right-aligns the text.
        graphics.pose().translate(slot.x + 17, slot.y + 17 - 9.0F * scale, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, label, -font.width(label), 0, 0x55E0C8, true);
        graphics.pose().popPose();
    }

    public interface SlotFrame {
        void parallelapi$decorationSeen();
    }

    public record Projection(ItemStack icon, BigInteger count) {
    }
}
