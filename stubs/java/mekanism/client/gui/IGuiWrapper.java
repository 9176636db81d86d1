// Stand-in for Mekanism's mekanism.client.gui.IGuiWrapper: the screen that hosts gui elements; only
// what the stand-in elements need to place themselves (the GUI's top-left corner).
package mekanism.client.gui;

public interface IGuiWrapper {
    int getGuiLeft();

    int getGuiTop();
}
