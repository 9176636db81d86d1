/*
 * Renders an AE inscriber screen through a test client and checks what the takeover draws. Two
 * block-entity types are registered with AE capability providers, one under the ae2 namespace and
 * one under another; the test shows that only the first is taken over. For the managed machine,
 * the slot shows the exact stock in compact form with the vanilla count hidden, an energy line is
 * added, and the virtual item is drawn over an emptied slot. The unmanaged machine keeps the plain
 * count and gets no energy line.
 */
package icu.kudikan.parallelapi.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.api.config.Actionable;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.client.gui.AEBaseScreen;
import appeng.init.InitCapabilityProviders;
import appeng.me.Grid;
import appeng.menu.implementations.UpgradeableMenu;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;
import host.ClientScreens;
import host.NeoForgeHost;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AeExactDisplayTest {
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    /**
     * Static, so both types and their blocks are registered once when the class is loaded.
     */
    private static final BlockEntityType<InscriberBlockEntity> MANAGED = type("ae2:display_inscriber"), OTHER = type("other:display_inscriber");
    private static final Item SILICON = Registry.register(BuiltInRegistries.ITEM, "ae2:display_silicon", new Item(new Item.Properties()));
    private final NeoForgeHost host = NeoForgeHost.start();
    private final Level level = new Level(false);
    private final Grid grid = new Grid();

    static BlockEntityType<InscriberBlockEntity> type(String id) {
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
        BlockEntityType<InscriberBlockEntity> type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>((pos, state) -> null, Set.of(block)));
        // Registers AE's capability providers for the new type, so getCapability below finds
        // handlers at these positions.
        InitCapabilityProviders.register(new RegisterCapabilitiesEvent(), type);
        return type;
    }

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
    }

    @Test
    void managedSlotsShowTheVirtualItemWithItsExactCountAndTheEnergyLine() {
        host.reload(TAKEOVER, "[ui]\nenabled = false");
        // An inscribe recipe whose input and output are SILICON, added before anything is
        // inserted.
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.parse("ae2:display"),
                new InscriberRecipe(s -> s.is(SILICON), new ItemStack(SILICON), s -> false, null, InscriberProcessType.INSCRIBE)));
        grid.getEnergyService().injectPower(1e7, Actionable.MODULATE);
        InscriberBlockEntity managed = place(MANAGED, 0);
        level.getCapability(Capabilities.ItemHandler.BLOCK, managed.getBlockPos(), Direction.UP).insertItem(2, new ItemStack(SILICON, 5000), false);
        level.getCapability(Capabilities.EnergyStorage.BLOCK, managed.getBlockPos(), Direction.UP).receiveEnergy(3000, false);
        GuiGraphics graphics = render(managed);
        // 5000 items are 64 physical plus 4936 virtual and show as "5K". 3000 FE is 1500 AE, shown
        // against the 1.6K AE room.
        assertEquals(List.of("5K", "Inscriber", "AE 1.5K / 1.6K"), texts(graphics), "64 physical + 4936 virtual; 3000 FE = 1500 AE");
        GuiGraphics.Text energy = graphics.texts().get(2);
        // Checks both the text position and the screen position of the energy line.
        assertEquals(List.of(6, -12, 118.0F, 55.0F), List.of(energy.x(), energy.y(), energy.screenX(), energy.screenY()));
        assertEquals("", graphics.decorations().getFirst().countText(), "the vanilla count is hidden");

        // Removing the 64 physical items leaves the 4936 virtual ones, shown as "4.9K" over an
        // empty slot.
        managed.getInternalInventory().extractItem(2, 64, false);
        graphics = render(managed);
        assertEquals(List.of("4.9K", "Inscriber", "AE 1.5K / 1.6K"), texts(graphics));
        GuiGraphics.Item icon = (GuiGraphics.Item) graphics.drawn.stream().filter(GuiGraphics.Item.class::isInstance).findFirst().orElseThrow();
        // x = 50 is slot 2's position, 10 + 20 × 2, from render.
        assertEquals(List.of(SILICON, 50, 20), List.of(icon.stack().getItem(), icon.x(), icon.y()), "the virtual item over the empty slot");

        // Placed at x = 1 so that it does not share a position with the managed machine.
        InscriberBlockEntity other = place(OTHER, 1);
        other.getInternalInventory().setItemDirect(2, new ItemStack(SILICON, 64));
        graphics = render(other);
        assertEquals(List.of("Inscriber"), texts(graphics), "not taken over: no exact count, no energy line");
        assertEquals("64", graphics.decorations().getFirst().countText());
    }

    /**
     * Adds the machine to the level, connects its node to the shared grid and ticks the grid once
     * before the machine is used.
     */
    private InscriberBlockEntity place(BlockEntityType<InscriberBlockEntity> type, int x) {
        InscriberBlockEntity machine = new InscriberBlockEntity(type, new BlockPos(x, 0, 0), type.getValidBlocks().iterator().next().defaultBlockState());
        level.setBlockEntity(machine);
        machine.getMainNode().connect(grid);
        grid.tick();
        return machine;
    }

    private static GuiGraphics render(InscriberBlockEntity machine) {
        UpgradeableMenu<InscriberBlockEntity> menu = new UpgradeableMenu<>(new MenuType<>("ae2:inscriber"), 1, machine);
        // Slots 0 to 3 are laid out 20 pixels apart, starting at x = 10, on row y = 20.
        for (int slot = 0; slot < 4; slot++) menu.addInventorySlot(machine.getInternalInventory(), slot, 10 + 20 * slot, 20);
        return ClientScreens.render(new AEBaseScreen<>(menu, Component.literal("Inscriber")), 400, 300);
    }

    private static List<String> texts(GuiGraphics graphics) {
        return graphics.texts().stream().map(GuiGraphics.Text::text).toList();
    }
}
