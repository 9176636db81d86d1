// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block in the world (no properties).
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;

public final class BlockState {
    private final Block block;

    /** Made once per block by {@link Block}; use {@link Block#defaultBlockState()}. */
    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean isAir() { return block.isAir(); }

    public List<ItemStack> getDrops(LootParams.Builder params) { return block.getDrops(this, params); }
}
