// Part of the stand-in NeoForge host: a small server world with the stand-in Mekanism Enrichment Chamber
// (registered as mekanism:enrichment_chamber) and one enriching recipe, 1 ore -> 2 dust, for the start's
// example and the tests.
package host;

import java.util.Set;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.block.prefab.BlockTile;
import mekanism.common.tile.machine.TileEntityEnrichmentChamber;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class MekanismWorld {
    public static final Item ORE = Registry.register(BuiltInRegistries.ITEM, "mekanism:raw_osmium", new Item(new Item.Properties()));
    public static final Item DUST = Registry.register(BuiltInRegistries.ITEM, "mekanism:dust_osmium", new Item(new Item.Properties()));
    public static final BlockTile<TileEntityEnrichmentChamber> CHAMBER = Registry.register(BuiltInRegistries.BLOCK,
            "mekanism:enrichment_chamber", new BlockTile<>(BlockBehaviour.Properties.of(), () -> MekanismWorld.CHAMBER_TYPE));
    public static final BlockEntityType<TileEntityEnrichmentChamber> CHAMBER_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "mekanism:enrichment_chamber", new BlockEntityType<>(MekanismWorld::newChamber, Set.of(CHAMBER)));

    public final Level level = new Level(false);

    public MekanismWorld() {
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("mekanism:enriching/osmium"),
                new ItemStackToItemStackRecipe(ItemStackToItemStackRecipe.ENRICHING, ItemStackIngredient.of(new ItemStack(ORE), 1),
                        new ItemStack(DUST, 2))));
    }

    /** Places an Enrichment Chamber at {@code pos} and returns its block entity. */
    public TileEntityEnrichmentChamber chamber(BlockPos pos) {
        level.setBlockAndUpdate(pos, CHAMBER.defaultBlockState());
        return (TileEntityEnrichmentChamber) level.getBlockEntity(pos);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }

    private static TileEntityEnrichmentChamber newChamber(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new TileEntityEnrichmentChamber(CHAMBER_TYPE, pos, state);
    }
}
