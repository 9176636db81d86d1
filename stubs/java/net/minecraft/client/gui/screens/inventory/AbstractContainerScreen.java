// Stand-in for Minecraft's (NeoForge-patched) net.minecraft.client.gui.screens.inventory.AbstractContainerScreen:
// only the members that parallelapi uses or targets (getGuiLeft/getGuiTop/getMenu, renderSlot,
// renderSlotContents -> GuiGraphics.renderItemDecorations, renderLabels) plus the least that renders a menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;

    public AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    /** Centres the image in the window. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /**
     * Background, then (in GUI-relative coordinates: the pose is moved to leftPos/topPos) every
     * active slot and the labels.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
        graphics.pose().pushPose();
        graphics.pose().translate((float) leftPos, (float) topPos, 0.0F);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) renderSlot(graphics, slot);
        }
        renderLabels(graphics, mouseX - leftPos, mouseY - topPos);
        graphics.pose().popPose();
    }

    /** Screen background in absolute coordinates; the base screen has none. */
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        // Vanilla passes a count string here while a drag-split is in progress; this stub never
        // does.
        ItemStack stack = slot.getItem();
        // No count override here: the stack's own count is shown.
        renderSlotContents(graphics, stack, slot, null);
    }

    /** NeoForge hook: draws the item icon and then its decorations (count text). */
    protected void renderSlotContents(GuiGraphics graphics, ItemStack stack, Slot slot, String countString) {
        graphics.renderItem(stack, slot.x, slot.y);
        graphics.renderItemDecorations(font, stack, slot.x, slot.y, countString);
    }

    /** Draws the title, GUI-relative. */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title is drawn; vanilla also draws the player inventory label at its own
        // position.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }
}
