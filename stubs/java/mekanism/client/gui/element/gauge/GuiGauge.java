// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiGauge: a framed gauge whose inner
// area (size less a 1-pixel border) is filled from the bottom up to getScaledLevel() pixels.
package mekanism.client.gui.element.gauge;

import java.math.BigInteger;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class GuiGauge<T> extends GuiElement {
    protected GuiGauge(GaugeType type, IGuiWrapper gui, int x, int y, int width, int height) {
        super(gui, x, y, width, height);
    }

    protected GuiGauge(GaugeType type, IGuiWrapper gui, int x, int y) {
        this(type, gui, x, y, type.getGaugeWidth(), type.getGaugeHeight());
    }

    /** Filled pixels of the inner height (height - 2). */
    public abstract int getScaledLevel();

    public abstract List<Component> getTooltipText();

    /** Fill colour of the level. */
    protected abstract int getColor();

    @Override
    public void render(GuiGraphics graphics) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, 0xFF373737);
        int level = Math.min(getScaledLevel(), height - 2);
        if (level > 0) graphics.fill(x + 1, y + height - 1 - level, x + width - 1, y + height - 1, getColor());
    }

    @Override
    public List<Component> getTooltipLines() {
        return getTooltipText();
    }

    /**
     * Pixels for amount out of capacity over the inner height: amount * inner / capacity rounded
     * down, at least 1 for any non-empty content, at most the inner height.
     */
    protected int scale(long amount, long capacity) {
        int inner = Math.max(0, height - 2);
        if (amount <= 0 || capacity <= 0) return 0;
        if (amount >= capacity) return inner;
        long pixels = BigInteger.valueOf(amount).multiply(BigInteger.valueOf(inner)).divide(BigInteger.valueOf(capacity)).longValue();
        return (int) Math.max(1, Math.min(inner, pixels));
    }
}
