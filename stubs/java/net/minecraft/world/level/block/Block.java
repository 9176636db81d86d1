// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with one state; its id comes from
// BuiltInRegistries.BLOCK and its item from BlockItem.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public ResourceLocation getId() { return BuiltInRegistries.BLOCK.getKey(this); }

    public boolean isAir() { return this == Blocks.AIR; }

    public String getDescriptionId() { return getId().toLanguageKey("block"); }

    /** The drops of a broken block, with its state and block entity as loot parameters. */
    public static List<ItemStack> getDrops(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        // Only the state and block entity are passed here; Minecraft also passes the origin and an
        // empty tool.
        var params = new LootParams.Builder(level)
            .withParameter(LootContextParams.BLOCK_STATE, state)
            .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }
}
