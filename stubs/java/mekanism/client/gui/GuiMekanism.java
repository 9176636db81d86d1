// Stand-in for Mekanism's mekanism.client.gui.GuiMekanism: a container screen holding Mekanism gui
// elements; declares renderLabels(GuiGraphics, int, int) (target of MekanismParallelismDisplayMixin).
package mekanism.client.gui;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class GuiMekanism<CONTAINER extends AbstractContainerMenu> extends AbstractContainerScreen<CONTAINER> implements IGuiWrapper {
    private final List<GuiElement> elements = new ArrayList<>();

    public GuiMekanism(CONTAINER container, Component title) {
        super(container, title);
    }

    /** Adds a gauge, bar or other element to the screen (drawn with the background). */
    public <E extends GuiElement> E addElement(E element) {
        elements.add(element);
        return element;
    }

    public List<GuiElement> elements() {
        return List.copyOf(elements);
    }

    /** The screen, then the tooltip of the element under the mouse, if any. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        for (GuiElement element : elements) {
            if (!element.isMouseOver(mouseX, mouseY)) continue;
            List<Component> lines = element.getTooltipLines();
            for (int i = 0; i < lines.size(); i++) {
                graphics.drawString(font, lines.get(i), mouseX + 12, mouseY - 12 + i * 10, 0xFFFFFF, true);
            }
            break;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        for (GuiElement element : elements) element.render(graphics);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }
}
