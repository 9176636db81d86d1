// Stand-in for Mekanism's mekanism.client.gui.GuiMekanismTile: a Mekanism screen for one machine;
// public getTileEntity() is what OptionalMekanismGuiAccess reaches by reflection.
package mekanism.client.gui;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class GuiMekanismTile<TILE extends TileEntityMekanism, CONTAINER extends AbstractContainerMenu> extends GuiMekanism<CONTAINER> {
    protected final TILE tile;

    public GuiMekanismTile(CONTAINER container, TILE tile, Component title) {
        super(container, title);
        this.tile = tile;
    }

    public TILE getTileEntity() {
        return tile;
    }
}
