// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GaugeType: the gauge shapes, each with a
// default size in pixels.
package mekanism.client.gui.element.gauge;

public enum GaugeType {
    STANDARD(18, 60),
    SMALL(18, 30),
    MEDIUM(34, 60),
    WIDE(66, 50);

    private final int width;
    private final int height;

    GaugeType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGaugeWidth() {
        return width;
    }

    public int getGaugeHeight() {
        return height;
    }
}
