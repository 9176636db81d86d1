// Stand-in for AE2's appeng.menu.AEBaseMenu: the base of AE2 menus.
package appeng.menu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    protected AEBaseMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }

    /**
     * This stub is always valid, whereas AE2 closes the menu once its host is no longer valid.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
