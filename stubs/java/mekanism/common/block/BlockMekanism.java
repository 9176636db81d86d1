// Stand-in for Mekanism's mekanism.common.block.BlockMekanism: the base of Mekanism's blocks. parallelapi's
// NativeMachineLootPersistenceMixin adds a getDrops override here, so this class declares none itself.
package mekanism.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockMekanism extends Block {
    public BlockMekanism(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
