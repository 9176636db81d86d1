// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GaugeType: the gauge shape that is used, with its
// default size in pixels.
package mekanism.client.gui.element.gauge;

public enum GaugeType {
    /**
     * Only STANDARD is defined here, while Mekanism's GaugeType has further shapes and sizes.
     */
    STANDARD(18, 60);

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
