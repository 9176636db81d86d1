// Stand-in for Mekanism's mekanism.common.inventory.container.tile.MekanismTileContainer: the menu opened on one
// machine; it shows the machine's item slots in a row and adds the machine's trackers (addContainerTrackers).
package mekanism.common.inventory.container.tile;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.slot.InventoryContainerSlot;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.world.inventory.MenuType;

public class MekanismTileContainer<TILE extends TileEntityMekanism> extends MekanismContainer {
    protected final TILE tile;

    public MekanismTileContainer(MenuType<?> type, int id, TILE tile) {
        super(type, id);
        this.tile = tile;
        List<IInventorySlot> slots = tile.getInventorySlots(null);
        // Slots sit in one row in this stub; Mekanism places each at its own slot's x and y.
        for (int i = 0; i < slots.size(); i++) addSlot(new InventoryContainerSlot(slots.get(i), 8 + 18 * i, 20));
        tile.addContainerTrackers(this);
    }

    public TILE getTileEntity() { return tile; }
}
