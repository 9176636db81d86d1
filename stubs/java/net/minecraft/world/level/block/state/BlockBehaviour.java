// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the base of blocks, with its
// Properties and the drops hook.
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;

public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) {
    }

    public abstract Item asItem();

    /** What the block drops when broken; without loot tables a block simply drops its own item. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        Item item = asItem();
        ItemStack self = new ItemStack(item);
        return self.isEmpty() ? List.of() : List.of(self);
    }

    public static class Properties {
        protected Properties() {}

        public static Properties of() { return new Properties(); }
    }
}
