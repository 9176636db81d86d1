// Stand-in for Mekanism's mekanism.common.block.prefab.BlockTile: a Mekanism block with a machine block entity,
// ticked on the server through TileEntityMekanism.tickServer; its drop carries the machine's contents.
package mekanism.common.block.prefab;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import mekanism.common.block.BlockMekanism;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class BlockTile<TILE extends TileEntityMekanism> extends BlockMekanism implements EntityBlock {
    private final Supplier<BlockEntityType<? extends TILE>> type;

    public BlockTile(BlockBehaviour.Properties properties, Supplier<BlockEntityType<? extends TILE>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return type.get().create(pos, state); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // This stub never gives a client ticker, while Mekanism's tile types can carry a client
        // ticker as well as the server one.
        if (level.isClientSide() || blockEntityType != type.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<TileEntityMekanism>) TileEntityMekanism::tickServer;
    }

    /** Puts the machine's contents (Mekanism's own component) on one machine item of the drops. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Mekanism's own BlockTile has no getDrops override; it puts the contents on the drop
        // through its block loot tables.
        List<ItemStack> drops = super.getDrops(state, params);
        if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof TileEntityMekanism tile)) return drops;
        CustomData contents = tile.collectComponents().get(MekanismDataComponents.ATTACHED_CONTAINERS);
        if (contents == null) return drops;
        List<ItemStack> result = new ArrayList<>(drops);
        for (int i = 0; i < result.size(); i++) {
            ItemStack drop = result.get(i);
            if (drop.isEmpty() || !drop.is(asItem())) continue;
            ItemStack carrier = drop.copyWithCount(1);
            carrier.set(MekanismDataComponents.ATTACHED_CONTAINERS, contents);
            result.set(i, carrier);
            if (drop.getCount() > 1) result.add(i + 1, drop.copyWithCount(drop.getCount() - 1));
            break;
        }
        return result;
    }
}
