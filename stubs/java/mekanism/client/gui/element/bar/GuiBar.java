// Stand-in for Mekanism's mekanism.client.gui.element.bar.GuiBar: a bar filled to the level its
// info handler reports, with the handler's tooltip.
package mekanism.client.gui.element.bar;

import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class GuiBar<INFO extends GuiBar.IBarInfoHandler> extends GuiElement {
    private final INFO handler;

    protected GuiBar(IGuiWrapper gui, INFO handler, int x, int y, int width, int height) {
        super(gui, x, y, width, height);
        this.handler = handler;
    }

    /** Frame, then the level (clamped to 0..1) filled from the bottom over the inner height. */
    @Override
    public void render(GuiGraphics graphics) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, 0xFF373737);
        double level = Math.max(0.0, Math.min(1.0, handler.getLevel()));
        int pixels = (int) Math.round(level * (height - 2));
        if (pixels > 0) graphics.fill(x + 1, y + height - 1 - pixels, x + width - 1, y + height - 1, 0xFFD03030);
    }

    @Override
    public List<Component> getTooltipLines() {
        Component tooltip = handler.getTooltip();
        return tooltip == null ? List.of() : List.of(tooltip);
    }

    public interface IBarInfoHandler {
        default Component getTooltip() {
            return null;
        }

        double getLevel();
    }
}
