// Stand-in for AE2's appeng.client.gui.AEBaseScreen: the base of AE2 screens; renderSlot and renderLabels are mixin
// targets of parallelapi (slot counts, energy line and parallel label).
package appeng.client.gui;

import appeng.menu.AEBaseMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

public class AEBaseScreen<T extends AEBaseMenu> extends AbstractContainerScreen<T> {
    public AEBaseScreen(T menu, Component title) {
        super(menu, title);
    }

    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        super.renderSlot(graphics, slot);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
    }
}
