// Part of the stand-in NeoForge host: a small server world with one powered AE2 grid (grid.tick() is one grid tick)
// and the stand-in ExtendedAE machines registered under their ids (extendedae:ex_inscriber, :circuit_cutter,
// :crystal_assembler) with their capabilities; recipes: inscribe silicon with a press -> printed silicon, cut 20
// blocks -> 9 plates, cut 100 cores -> 1 chip, assemble 2 dust + 1000 water -> 1 crystal. A test chest (4 slots of
// 64) takes auto-exported items. Also the AE2 Inscriber (ae2:inscriber) and a press recipe: press on top and bottom +
// silicon -> logic processor, presses used. Types registered after the host posted RegisterCapabilitiesEvent get the
// mod's providers from that event posted again, limited to these types (NeoForge posts it after all registrations).
// Saw (extendedae:test_saw) stands in for a third-party add-on machine on ExtendedAE's RecipeMachineBlockEntity with
// no mixin of its own, which the mod takes over through its ae_ordinary controller family.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.init.InitCapabilityProviders;
import appeng.me.Grid;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;
import com.glodblock.github.extendedae.common.tileentities.RecipeMachineBlockEntity;
import com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter;
import com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler;
import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;
import com.glodblock.github.extendedae.recipe.CircuitCutterRecipe;
import com.glodblock.github.extendedae.recipe.CrystalAssemblerRecipe;
import com.glodblock.github.extendedae.util.FCUtil;
import com.glodblock.github.extendedae.util.RecipeExecutor;
import com.glodblock.github.glodium.recipe.CommonRecipeContext;
import com.glodblock.github.glodium.recipe.stack.IngredientStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Builds a test world: class initialisation registers the items and block-entity types, hands the
 * mod's and AE2's capability providers to these types, and makes each chest its own item handler.
 * Each instance injects the given energy into its grid and adds five recipes to its level's recipe
 * manager. place puts a block entity into the level and connects it to the grid only when it is an
 * AENetworkedPoweredBlockEntity, and tick(n) runs n grid ticks. Saw's tick first pushes out
 * results and otherwise runs its executor at the current speed with power. Its context checks the
 * input slots with useSamples in simulate mode and takes them for real when the recipe runs. Chest
 * accepts a stack into a slot only if the slot is empty or holds the same item and components, up
 * to 64, and its extractItem always returns an empty stack.
 */
public final class AeWorld {
    public static final Item SILICON = item("ae2:silicon"), PRESS = item("ae2:silicon_press"), PRINTED = item("ae2:printed_silicon"),
            BLOCK = item("extendedae:test_block"), PLATE = item("extendedae:test_plate"), CORE = item("extendedae:test_core"),
            CHIP = item("extendedae:test_chip"), DUST = item("extendedae:test_dust"), CRYSTAL = item("extendedae:test_crystal"),
            PROCESSOR = item("ae2:logic_processor");
    public static final BlockEntityType<appeng.blockentity.misc.InscriberBlockEntity> INSCRIBER_TYPE = type("ae2:inscriber",
            (pos, state) -> new appeng.blockentity.misc.InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, pos, state));
    public static final BlockEntityType<TileExInscriber> EX_INSCRIBER_TYPE = type("extendedae:ex_inscriber",
            (pos, state) -> new TileExInscriber(AeWorld.EX_INSCRIBER_TYPE, pos, state));
    public static final BlockEntityType<TileCircuitCutter> CUTTER_TYPE = type("extendedae:circuit_cutter",
            (pos, state) -> new TileCircuitCutter(AeWorld.CUTTER_TYPE, pos, state));
    public static final BlockEntityType<TileCrystalAssembler> ASSEMBLER_TYPE = type("extendedae:crystal_assembler",
            (pos, state) -> new TileCrystalAssembler(AeWorld.ASSEMBLER_TYPE, pos, state));
    public static final BlockEntityType<Saw> SAW_TYPE = type("extendedae:test_saw", (pos, state) -> new Saw(AeWorld.SAW_TYPE, pos, state));
    public static final BlockEntityType<Chest> CHEST_TYPE = type("host:chest", (pos, state) -> new Chest(pos, state));

    static {
        modCapabilities(INSCRIBER_TYPE, EX_INSCRIBER_TYPE, CUTTER_TYPE, ASSEMBLER_TYPE, SAW_TYPE);
        RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
        InitCapabilityProviders.register(event, INSCRIBER_TYPE, EX_INSCRIBER_TYPE, CUTTER_TYPE, ASSEMBLER_TYPE, SAW_TYPE);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHEST_TYPE, (chest, side) -> chest);
    }

    public final Level level = new Level(false);
    public final Grid grid = new Grid();

    /** A world whose grid holds {@code energy} AE. */
    public AeWorld(double energy) {
        grid.getEnergyService().injectPower(energy, Actionable.MODULATE);
        recipe("ae2:inscribe", new InscriberRecipe(s -> s.is(SILICON), new ItemStack(PRINTED), s -> s.is(PRESS), null, InscriberProcessType.INSCRIBE));
        recipe("ae2:press", new InscriberRecipe(s -> s.is(SILICON), new ItemStack(PROCESSOR), s -> s.is(PRESS), s -> s.is(PRESS), InscriberProcessType.PRESS));
        recipe("extendedae:cut", new CircuitCutterRecipe(IngredientStack.of(BLOCK, 20), new ItemStack(PLATE, 9)));
        recipe("extendedae:cut_core", new CircuitCutterRecipe(IngredientStack.of(CORE, 100), new ItemStack(CHIP)));
        recipe("extendedae:assemble", new CrystalAssemblerRecipe(List.of(IngredientStack.of(DUST, 2)), IngredientStack.of(Fluids.WATER, 1000), new ItemStack(CRYSTAL)));
    }

    /** Places a block entity of {@code type} at {@code pos} and joins it to the grid if it has a grid node. */
    public <T extends BlockEntity> T place(BlockEntityType<T> type, BlockPos pos) {
        return place(type.create(pos, type.getValidBlocks().iterator().next().defaultBlockState()));
    }

    /** Puts a block entity made elsewhere into the level (and on the grid, as above). */
    public <T extends BlockEntity> T place(T machine) {
        level.setBlockEntity(machine);
        if (machine instanceof appeng.blockentity.grid.AENetworkedPoweredBlockEntity networked) networked.getMainNode().connect(grid);
        return machine;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) grid.tick();
    }

    private void recipe(String id, Object recipe) {
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse(id), (net.minecraft.world.item.crafting.Recipe<?>) recipe));
    }

    private static void modCapabilities(BlockEntityType<?>... types) {
        NeoForgeHost host = NeoForgeHost.start();
        if (new RegisterCapabilitiesEvent().isBlockEntityRegistered(sonar.fluxnetworks.api.FluxCapabilities.BIG_NUMBER_BLOCK, types[0])) return;
        Set<BlockEntityType<?>> only = Set.of(types);
        host.container.getEventBus().post(new RegisterCapabilitiesEvent() {
            @Override
            public <T, C, BE extends BlockEntity> void registerBlockEntity(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability,
                    BlockEntityType<BE> type, net.neoforged.neoforge.capabilities.ICapabilityProvider<? super BE, C, T> provider) {
                if (only.contains(type)) super.registerBlockEntity(capability, type, provider);
            }
        });
    }

    private static Item item(String id) {
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
    }

    private static <T extends BlockEntity> BlockEntityType<T> type(String id, BlockEntityType.BlockEntitySupplier<T> factory) {
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(factory, Set.of(block)));
    }

    /** A third-party IRecipeMachine on ExtendedAE's RecipeExecutor (40 ticks, 5 AE per step), cutting recipes. */
    public static final class Saw extends RecipeMachineBlockEntity<CircuitCutterRecipe, Saw.Context> {
        final Context context = new Context(this);
        final RecipeExecutor<CircuitCutterRecipe> executor = new RecipeExecutor<>(this, recipe -> recipe.getResultItem(null), 40, 5);

        public Saw(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state, 1);
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public TickRateModulation tickingRequest(IGridNode node, int ticks) {
            return pushOutResult() ? TickRateModulation.URGENT : executor.execute(speed(), true);
        }

        static final class Context extends CommonRecipeContext<CircuitCutterRecipe> {
            private final Saw saw;

            Context(Saw saw) {
                super(saw, CircuitCutterRecipe.TYPE);
                this.saw = saw;
            }

            @Override
            public boolean testRecipe(RecipeHolder<CircuitCutterRecipe> holder) {
                return FCUtil.useSamples(holder.value().getSample(), saw.getInput(), null, true);
            }

            @Override
            public boolean runRecipe(RecipeHolder<CircuitCutterRecipe> holder) {
                return FCUtil.useSamples(holder.value().getSample(), saw.getInput(), null, false);
            }
        }
    }

    /** Four slots of up to 64 items that take anything. */
    public static final class Chest extends BlockEntity implements IItemHandler {
        public final List<ItemStack> stacks = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));

        Chest(BlockPos pos, BlockState state) {
            super(CHEST_TYPE, pos, state);
        }

        public int total() {
            return stacks.stream().mapToInt(ItemStack::getCount).sum();
        }

        @Override public int getSlots() { return 4; }
        @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
        @Override public int getSlotLimit(int slot) { return 64; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack present = stacks.get(slot);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
            int moved = Math.min(64 - present.getCount(), stack.getCount());
            if (!simulate && moved > 0) stacks.set(slot, stack.copyWithCount(present.getCount() + moved));
            return stack.copyWithCount(stack.getCount() - moved);
        }
    }
}
