// Stand-in for AE2's grid tick manager: ticks each tickable machine of the grid once per grid tick until it asks to
// sleep; wakeDevice makes it tick again.
package appeng.me.service;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.ITickManager;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TickManagerService implements ITickManager {
    private static final class Entry {
        final IGridTickable tickable;
        boolean sleeping;
        int ticksSinceLastCall;

        Entry(IGridTickable tickable) {
            this.tickable = tickable;
        }
    }

    private final Map<IGridNode, Entry> entries = new LinkedHashMap<>();

    /** Starts ticking the node's machine as its ticking request says. */
    public void addNode(IGridNode node, IGridTickable tickable) {
        Entry entry = new Entry(tickable);
        TickingRequest request = tickable.getTickingRequest(node);
        entry.sleeping = request.isSleeping();
        entries.put(node, entry);
    }

    public void removeNode(IGridNode node) {
        entries.remove(node);
    }

    @Override
    public boolean wakeDevice(IGridNode node) {
        Entry entry = entries.get(node);
        if (entry == null) return false;
        entry.sleeping = false;
        return true;
    }

    public boolean isSleeping(IGridNode node) {
        Entry entry = entries.get(node);
        return entry == null || entry.sleeping;
    }

    /** One grid tick: every awake machine is ticked; one that answers SLEEP sleeps until woken. */
    public void tick() {
        // Every awake machine is ticked on every grid tick; AE2 keeps to the request's min and max
        // ticks and also heeds SLOWER and FASTER.
        for (var item : new ArrayList<>(entries.entrySet())) {
            Entry entry = item.getValue();
            entry.ticksSinceLastCall++;
            if (entry.sleeping || entries.get(item.getKey()) != entry) continue;
            TickRateModulation last = entry.tickable.tickingRequest(item.getKey(), entry.ticksSinceLastCall);
            entry.ticksSinceLastCall = 0;
            if (last == TickRateModulation.SLEEP) entry.sleeping = true;
        }
    }
}
