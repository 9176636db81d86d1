// Stand-in for Mekanism's mekanism.common.inventory.container.MekanismContainer: a menu that, besides its slots,
// keeps a list of tracked values (ISyncableData); the server collects the changed ones and the client applies them.
package mekanism.common.inventory.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.common.inventory.container.sync.ISyncableData;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MekanismContainer extends AbstractContainerMenu {
    private final List<ISyncableData> trackedData = new ArrayList<>();

    public MekanismContainer(MenuType<?> type, int id) { super(type, id); }

    public void track(ISyncableData data) { trackedData.add(data); }

    /** Server side: the values that changed since the last call, by tracker index. */
    public Map<Integer, Object> collectChanges() {
        Map<Integer, Object> changes = new LinkedHashMap<>();
        for (int i = 0; i < trackedData.size(); i++) {
            if (trackedData.get(i).isDirty()) changes.put(i, trackedData.get(i).get());
        }
        return changes;
    }

    /** Client side: applies values collected by the server's menu. */
    public void receiveChanges(Map<Integer, Object> changes) {
        changes.forEach((index, value) -> {
            if (index >= 0 && index < trackedData.size()) trackedData.get(index).set(value);
        });
    }

    @Override
    public boolean stillValid(Player player) { return true; }
}
