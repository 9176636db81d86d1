// Stand-in for AE2's appeng.blockentity.grid.AENetworkedPoweredBlockEntity: a powered AE2 machine with a grid node
// (getMainNode); it draws what its buffer lacks for its work from the grid's energy and wakes itself on its grid when its inventory changes.
package appeng.blockentity.grid;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.blockentity.powersink.AEBasePoweredBlockEntity;
import appeng.me.helpers.ManagedGridNode;
import appeng.util.inv.AppEngInternalInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AENetworkedPoweredBlockEntity extends AEBasePoweredBlockEntity {
    private final ManagedGridNode mainNode = new ManagedGridNode(this);

    public AENetworkedPoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ManagedGridNode getMainNode() {
        return mainNode;
    }

    /**
     * Pays {@code amount} AE (scaled by the configured power multiplier) from the buffer, first drawing what the
     * buffer lacks from the grid's energy; false, with nothing paid, when there is not enough.
     */
    public boolean usePower(double amount) {
        IGrid grid = mainNode.getGrid();
        double missing = PowerMultiplier.CONFIG.multiply(amount) - getInternalCurrentPower();
        if (missing > 0 && grid != null) {
            double taken = grid.getEnergyService().extractAEPower(missing, Actionable.MODULATE, PowerMultiplier.ONE);
            double left = taken > 0 ? injectAEPower(taken, Actionable.MODULATE) : 0;
            if (left > 0) grid.getEnergyService().injectPower(left, Actionable.MODULATE);
        }
        if (extractAEPower(amount, Actionable.SIMULATE, PowerMultiplier.CONFIG) < amount) return false;
        extractAEPower(amount, Actionable.MODULATE, PowerMultiplier.CONFIG);
        return true;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        super.onChangeInventory(inventory, slot);
        mainNode.wake();
    }
}
