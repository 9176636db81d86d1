// Part of the stand-in NeoForge host: a small server world with the stand-in Mekanism Enrichment Chamber
// (registered as mekanism:enrichment_chamber) and one enriching recipe, 1 ore -> 2 dust, for the start's
// example and the tests; also a 3-lane enriching factory with a fluid tank and two chemical tanks (with its
// block item, so it can be broken into an item and placed again) and a second recipe, 3 clumps -> 1 dust; and a
// sawmill (two sawing recipes) and a chemical injection chamber (one injecting recipe).
package host;

import java.util.List;
import java.util.Set;

import mekanism.api.IContentsListener;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.api.recipes.cache.OneInputCachedRecipe;
import mekanism.api.recipes.inputs.InputHelper;
import mekanism.api.recipes.outputs.OutputHelper;
import mekanism.common.capabilities.chemical.VariableCapacityChemicalTank;
import mekanism.common.capabilities.fluid.VariableCapacityFluidTank;
import mekanism.common.tile.factory.TileEntityFactory;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.block.prefab.BlockTile;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.machine.TileEntityChemicalInjectionChamber;
import mekanism.common.tile.machine.TileEntityEnrichmentChamber;
import mekanism.common.tile.machine.TileEntityPrecisionSawmill;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class MekanismWorld {
    public static final Item ORE = Registry.register(BuiltInRegistries.ITEM, "mekanism:raw_osmium", new Item(new Item.Properties()));
    public static final Item DUST = Registry.register(BuiltInRegistries.ITEM, "mekanism:dust_osmium", new Item(new Item.Properties()));
    public static final BlockTile<TileEntityEnrichmentChamber> CHAMBER = Registry.register(BuiltInRegistries.BLOCK,
            "mekanism:enrichment_chamber", new BlockTile<>(BlockBehaviour.Properties.of(), () -> MekanismWorld.CHAMBER_TYPE));
    public static final BlockEntityType<TileEntityEnrichmentChamber> CHAMBER_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "mekanism:enrichment_chamber", new BlockEntityType<>(MekanismWorld::newChamber, Set.of(CHAMBER)));
    public static final Item CLUMP = Registry.register(BuiltInRegistries.ITEM, "mekanism:clump_osmium", new Item(new Item.Properties()));
    public static final Chemical HYDROGEN = Chemical.register("mekanism:hydrogen", 0.0D);
    public static final Chemical WASTE = Chemical.register("mekanism:nuclear_waste", 0.01D);
    public static final BlockTile<Factory> FACTORY = Registry.register(BuiltInRegistries.BLOCK,
            "mekanism:basic_enriching_factory", new BlockTile<>(BlockBehaviour.Properties.of(), () -> MekanismWorld.FACTORY_TYPE));
    public static final BlockEntityType<Factory> FACTORY_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "mekanism:basic_enriching_factory", new BlockEntityType<>(Factory::new, Set.of(FACTORY)));
    public static final Item FACTORY_ITEM = Registry.register(BuiltInRegistries.ITEM, "mekanism:basic_enriching_factory",
            new BlockItem(FACTORY, new Item.Properties()));

    public static final Item LOG = Registry.register(BuiltInRegistries.ITEM, "minecraft:oak_log", new Item(new Item.Properties()));
    public static final Item PLANKS = Registry.register(BuiltInRegistries.ITEM, "minecraft:oak_planks", new Item(new Item.Properties()));
    public static final Item SAWDUST = Registry.register(BuiltInRegistries.ITEM, "mekanism:sawdust", new Item(new Item.Properties()));
    public static final Chemical HYDROGEN_CHLORIDE = Chemical.register("mekanism:hydrogen_chloride", 0.0D);
    public static final BlockEntityType<TileEntityPrecisionSawmill> SAWMILL_TYPE = machine("mekanism:precision_sawmill", TileEntityPrecisionSawmill::new);
    public static final BlockEntityType<TileEntityChemicalInjectionChamber> INJECTION_TYPE =
            machine("mekanism:chemical_injection_chamber", TileEntityChemicalInjectionChamber::new);

    public final Level level = new Level(false);

    public MekanismWorld() {
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("mekanism:enriching/osmium"),
                new ItemStackToItemStackRecipe(ItemStackToItemStackRecipe.ENRICHING, ItemStackIngredient.of(new ItemStack(ORE), 1),
                        new ItemStack(DUST, 2))));
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("mekanism:enriching/clump"),
                new ItemStackToItemStackRecipe(ItemStackToItemStackRecipe.ENRICHING, ItemStackIngredient.of(new ItemStack(CLUMP), 3),
                        new ItemStack(DUST, 1))));
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("mekanism:sawing/oak_log"),
                new SawmillRecipe(ItemStackIngredient.of(new ItemStack(LOG), 1), new ItemStack(PLANKS, 6), new ItemStack(SAWDUST), 0.25D)));
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("mekanism:sawing/oak_planks"),
                new SawmillRecipe(ItemStackIngredient.of(new ItemStack(PLANKS), 1), new ItemStack(DUST), new ItemStack(SAWDUST), 1.0D)));
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("mekanism:injecting/osmium"), new ItemStackChemicalToItemStackRecipe(
                ItemStackChemicalToItemStackRecipe.INJECTING, ItemStackIngredient.of(new ItemStack(ORE), 1),
                ChemicalStackIngredient.of(HYDROGEN_CHLORIDE, 1), new ItemStack(DUST, 4))));
    }

    /** Places a machine of a type registered by {@link #machine} (sawmill, injection chamber) and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends TileEntityMekanism> T placeMachine(BlockEntityType<T> type, BlockPos pos) {
        level.setBlockAndUpdate(pos, type.getValidBlocks().iterator().next().defaultBlockState());
        return (T) level.getBlockEntity(pos);
    }

    /** Places an Enrichment Chamber at {@code pos} and returns its block entity. */
    public TileEntityEnrichmentChamber chamber(BlockPos pos) {
        level.setBlockAndUpdate(pos, CHAMBER.defaultBlockState());
        return (TileEntityEnrichmentChamber) level.getBlockEntity(pos);
    }

    public Factory factory(BlockPos pos) {
        level.setBlockAndUpdate(pos, FACTORY.defaultBlockState());
        return (Factory) level.getBlockEntity(pos);
    }

    /** Places the block of a block item and, as the game does, applies the item's components to the new block entity. */
    public BlockEntity place(BlockPos pos, ItemStack stack) {
        level.setBlockAndUpdate(pos, ((BlockItem) stack.getItem()).getBlock().defaultBlockState());
        BlockEntity placed = level.getBlockEntity(pos);
        if (placed != null) placed.applyComponentsFromItemStack(stack);
        return placed;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }

    /** Registers a Mekanism machine block and its block entity type under one id. */
    @SuppressWarnings("unchecked")
    private static <T extends TileEntityMekanism> BlockEntityType<T> machine(String id, MachineFactory<T> factory) {
        BlockEntityType<?>[] type = new BlockEntityType<?>[1];
        BlockTile<T> block = Registry.register(BuiltInRegistries.BLOCK, id, new BlockTile<>(BlockBehaviour.Properties.of(), () -> (BlockEntityType<T>) type[0]));
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<T>((pos, state) -> factory.create(type[0], pos, state), Set.of(block)));
        return (BlockEntityType<T>) type[0];
    }

    private interface MachineFactory<T> {
        T create(BlockEntityType<?> type, BlockPos pos, net.minecraft.world.level.block.state.BlockState state);
    }

    private static TileEntityEnrichmentChamber newChamber(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new TileEntityEnrichmentChamber(CHAMBER_TYPE, pos, state);
    }

    /** An enriching factory: 3 lanes, a 10 000 mB fluid tank, a 10 000 mB chemical tank and a 1 000 mB waste tank. */
    public static final class Factory extends TileEntityFactory<ItemStackToItemStackRecipe> {
        public Factory(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
            super(FACTORY_TYPE, pos, state, 3, 100, 20_000L, 50L);
        }

        @Override
        protected List<IExtendedFluidTank> createFluidTanks(IContentsListener listener) {
            return List.of(VariableCapacityFluidTank.create(() -> 10_000, fluid -> true, listener));
        }

        @Override
        protected List<IChemicalTank> createChemicalTanks(IContentsListener listener) {
            return List.of(VariableCapacityChemicalTank.create(() -> 10_000L, chemical -> true, listener), BasicChemicalTank.create(1_000L, listener));
        }

        private ItemStackToItemStackRecipe recipeFor(ItemStack input) {
            if (getLevel() == null) return null;
            return getLevel().getRecipeManager().getAllRecipesFor(ItemStackToItemStackRecipe.ENRICHING).stream().map(RecipeHolder::value)
                .filter(recipe -> recipe.getInput().testType(input)).findFirst().orElse(null);
        }

        @Override
        public boolean isValidInputItem(ItemStack stack) { return recipeFor(stack) != null; }

        @Override
        protected ItemStackToItemStackRecipe getRecipeForInput(int process, ItemStack input, IInventorySlot output, IInventorySlot secondary, boolean update) {
            return recipeFor(input);
        }

        @Override
        protected int getNeededInput(ItemStackToItemStackRecipe recipe, ItemStack input) { return recipe.getInput().getAmount(); }

        @Override
        public boolean inputProducesOutput(int process, ItemStack input, IInventorySlot output, IInventorySlot secondary, boolean update) {
            ItemStackToItemStackRecipe recipe = recipeFor(input);
            return recipe != null && (output.isEmpty() || ItemStack.isSameItemSameComponents(output.getStack(), recipe.getOutput(input)));
        }

        @Override
        protected CachedRecipe<ItemStackToItemStackRecipe> createCache(ItemStackToItemStackRecipe recipe, ProcessInfo lane) {
            return OneInputCachedRecipe.itemToItem(recipe, () -> false, InputHelper.getInputHandler(lane.inputSlot(), RecipeError.NOT_ENOUGH_INPUT),
                OutputHelper.getOutputHandler(lane.outputSlot(), RecipeError.NOT_ENOUGH_OUTPUT_SPACE));
        }
    }
}
