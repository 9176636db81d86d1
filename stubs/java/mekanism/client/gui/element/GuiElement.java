// Stand-in for Mekanism's mekanism.client.gui.element.GuiElement: a widget placed relative to its
// GUI, with a size (getHeight() is called by the gauge mixins) and a tooltip.
package mekanism.client.gui.element;

import java.util.List;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class GuiElement {
    protected final IGuiWrapper gui;
    protected final int relativeX;
    protected final int relativeY;
    protected final int width;
    protected final int height;

    protected GuiElement(IGuiWrapper gui, int x, int y, int width, int height) {
        this.gui = gui;
        this.relativeX = x;
        this.relativeY = y;
        this.width = width;
        this.height = height;
    }

    /** Absolute screen position. */
    public int getX() {
        return gui.getGuiLeft() + relativeX;
    }

    public int getY() {
        return gui.getGuiTop() + relativeY;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    /** Draws the element at its absolute position. */
    public abstract void render(GuiGraphics graphics);

    /** Lines shown while the mouse is over the element. */
    public List<Component> getTooltipLines() {
        return List.of();
    }
}
