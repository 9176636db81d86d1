/*
 * Checks that a taken-over Mekanism factory keeps exact contents past the long range on the client
 * side. It covers three things: menu sync from a server copy to a client copy, the gauges, power
 * bar, slot count and tooltips drawn in the configured energy unit, and the parallel label on
 * Mekanism screens. open() builds the fixture that the first two tests share. It fills a server
 * factory with exact amounts, places a client copy in a client level, opens one menu on each side
 * and sends the first sync. The tests then read back through exact(), level(), tooltip() and
 * labels(). The host is static, so restore() resets the takeover file and the energy unit after
 * each test.
 */
package icu.kudikan.parallelapi.mekanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import host.ClientScreens;
import host.MekanismWorld;
import host.NeoForgeHost;
import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.GuiMekanismTile;
import mekanism.client.gui.element.bar.GuiVerticalPowerBar;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiChemicalGauge;
import mekanism.client.gui.element.gauge.GuiEnergyGauge;
import mekanism.client.gui.element.gauge.GuiFluidGauge;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.util.UnitDisplayUtils.EnergyUnit;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Fill;
import net.minecraft.client.gui.GuiGraphics.Text;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.energy.BigNumber;

class NativeMekanismClientTest {
    /**
     * One host serves every test in the class, so config written by one test stays loaded until
     * restore() clears it.
     */
    private static final NeoForgeHost HOST = NeoForgeHost.start();
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    private static final MenuType<MekanismContainer> MENU = new MenuType<>("mekanism:factory");
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /** Past a long: 2^70 + 7 (1.2Z in compact form). */
    private static final BigInteger HUGE = BigInteger.TWO.pow(70).add(BigInteger.valueOf(7));
    /**
     * Ten, used to build the exact amounts. E.pow(23)·25/E is 2.5·10^23 (250Z), E.pow(23)·5 is
     * 5·10^23 (500Z), and E.pow(24)·15/E is 1.5·10^24 (1.5Y).
     */
    private static final BigInteger E = BigInteger.TEN;

    private final MekanismWorld world = new MekanismWorld();
    /**
     * The level that holds the client copy of the factory, apart from the server world.
     */
    private final Level clientLevel = new Level(true);
    /**
     * Set by open(); the first two tests call it before touching these four fields.
     */
    private MekanismWorld.Factory server;
    private MekanismWorld.Factory client;
    private MekanismTileContainer<MekanismWorld.Factory> serverMenu;
    private MekanismTileContainer<MekanismWorld.Factory> clientMenu;

    @AfterEach
    void restore() {
        // Empty content puts the takeover policy back to its defaults. The unit is reset because
        // the screen test switches it to FE.
        HOST.reload(TAKEOVER, "");
        EnergyUnit.setConfigured(EnergyUnit.JOULES);
    }

    @Test
    void menuCarriesExactContentsToTheClientCopyAtMostEveryFiveTicksAndOnlyWhenChanged() {
        open();
        // The order follows exact(): dust, fluid, chemical, energy. So 2^70+7 dust, 5·10^23 fluid,
        // 2.5·10^23 chemical and 1.5·10^24 J.
        assertEquals(List.of(HUGE, E.pow(23).multiply(BigInteger.valueOf(5)), E.pow(23).multiply(BigInteger.valueOf(25)).divide(E),
                E.pow(24).multiply(BigInteger.valueOf(15)).divide(E)), exact(client));

        // Changed on the server 1 tick after the snapshot: nothing is sent until 5 ticks have passed.
        items(server.getInventorySlots(null).get(1)).parallelapi$insert(new ItemStack(MekanismWorld.DUST), BigInteger.ONE, false, AutomationType.INTERNAL);
        // Four ticks after the change the server menu still reports an empty change map; the fifth
        // tick lets the new contents through.
        world.tick(4);
        assertEquals(Map.of(), serverMenu.collectChanges());
        world.tick(1);
        clientMenu.receiveChanges(serverMenu.collectChanges());
        // The first entry is the dust, now 2^70+8, one more than the client held before.
        assertEquals(HUGE.add(BigInteger.ONE), exact(client).getFirst());
        // Rebuilt 5 ticks later with the same contents: nothing is sent.
        world.tick(5);
        // The snapshot is rebuilt but equals the last one sent, so the change map stays empty.
        assertEquals(Map.of(), serverMenu.collectChanges());
    }

    @Test
    void clientScreenShowsExactGaugesPowerBarAndSlotCountInTheConfiguredUnit() {
        open();
        // The screen is built on the client menu and the client factory, so everything it draws
        // comes from synced values.
        GuiMekanismTile<MekanismWorld.Factory, MekanismContainer> screen = new GuiMekanismTile<>(clientMenu, client, Component.literal("Factory"));
        IChemicalTank gas = client.getChemicalTanks(null).getFirst();
        IExtendedFluidTank water = client.getFluidTanks(null).getFirst();
        screen.addElement(new GuiChemicalGauge(() -> gas, () -> client.getChemicalTanks(null), GaugeType.STANDARD, screen, 30, 40, 18, 60));
        screen.addElement(new GuiFluidGauge(() -> water, () -> client.getFluidTanks(null), GaugeType.STANDARD, screen, 50, 40, 18, 60));
        screen.addElement(new GuiEnergyGauge(client.getEnergyContainer(), GaugeType.STANDARD, screen, 70, 40));
        screen.addElement(new GuiVerticalPowerBar(screen, client.getEnergyContainer(), 100, 40, 52));

        // 400x300 window: the gui sits at 112, 67. Inner heights 58 (gauges) and 50 (bar): 1/4 -> ceil 14.5, 1/2 -> 29,
        // 3/4 -> ceil 43.5 (gauge), round 37.5 (bar); the clamped long/int views would show full.
        GuiGraphics graphics = ClientScreens.render(screen, 400, 300);
        // With the gui left at 112, the frames start at 142 (chemical gauge, 112+30), 162 (fluid),
        // 182 (energy gauge) and 212 (power bar).
        assertEquals(List.of(15, 29, 44, 38), List.of(level(graphics, 142), level(graphics, 162), level(graphics, 182), level(graphics, 212)));
        // Only the output slot's decoration is drawn at x 26; its count shows 2^70+7 in compact
        // form.
        assertEquals(List.of("1.2Z"), graphics.decorations().stream().filter(d -> d.x() == 26).map(GuiGraphics.Decorations::countText).toList());

        // The mouse at (145, 120) lies inside the chemical gauge, whose frame spans x 142 to 160
        // and y 107 to 167. The tooltip gives the exact 2.5·10^23 against the tank's 10^24.
        assertEquals(List.of("mekanism:hydrogen", "250Z / 1Y mB"), tooltip(screen, 145, 120));
        assertEquals(List.of("fluid.minecraft.water", "500Z / 1Y mB"), tooltip(screen, 165, 120));
        // The same point in the energy gauge (185) and the power bar (214) gives the same text.
        assertEquals(List.of("1.5Y J / 2Y J"), tooltip(screen, 185, 120));
        assertEquals(List.of("1.5Y J / 2Y J"), tooltip(screen, 214, 120));
        // The tooltips follow the unit at render time without rebuilding the screen; 1.5Y J
        // becomes 600Z FE, so 2.5 J make one FE.
        EnergyUnit.setConfigured(EnergyUnit.FORGE_ENERGY);
        assertEquals(List.of("600Z FE / 800Z FE"), tooltip(screen, 185, 120));
        assertEquals(List.of("600Z FE / 800Z FE"), tooltip(screen, 214, 120));
    }

    @Test
    void mekanismScreensShowTheTranslatedParallelLabelOnlyForATakenOverRecipeMachineBeyondOne() {
        // One tick after placing lets the chamber be taken over before the menu is opened on it.
        TileEntityMekanism chamber = world.chamber(POS);
        world.tick(1);
        // The label still appears with ui disabled, so that switch does not govern it; the
        // multiplier 1200 prints as x1.2K.
        HOST.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"1200\"\n[ui]\nenabled = false");
        MekanismContainer menu = new MekanismTileContainer<>(MENU, 1, chamber);
        // The label is drawn at (6, 18) in this colour without shadow.
        assertEquals(List.of(new Text("Parallel: x1.2K", 6, 18, 0x55E0C8, false, 118, 85)),
                labels(ClientScreens.render(new GuiMekanismTile<>(menu, chamber, Component.literal("C")), 400, 300)));
        // A GuiMekanism with no machine behind it draws no label at all.
        assertEquals(List.of(), labels(ClientScreens.render(new GuiMekanism<>(menu, Component.literal("C")), 400, 300)), "no machine");

        // Without a takeover section the default policy applies, and the same tile screen draws no
        // label.
        HOST.reload(TAKEOVER, "[ui]\nenabled = false");
        assertEquals(List.of(), labels(ClientScreens.render(new GuiMekanismTile<>(menu, chamber, Component.literal("C")), 400, 300)));
    }

    /**
     * A factory taken over with a multiplier of 10^20, filled with exact amounts (1.2Z dust, 1/4 of the chemical tank,
     * 1/2 of the fluid tank, 3/4 of the energy buffer), and its client copy in a client level; a menu opened on both and
     * the first sync sent.
     */
    private void open() {
        // The policy must be loaded before the factory is placed, because its first tick is what
        // takes it over.
        HOST.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"100000000000000000000\"\n");
        server = world.factory(POS);
        // The tick that takes the machine over; the exact inserts below need it.
        world.tick(1);
        // Slot 1 is lane 0's output, which exact() reads first.
        items(server.getInventorySlots(null).get(1)).parallelapi$insert(new ItemStack(MekanismWorld.DUST), HUGE, false, AutomationType.INTERNAL);
        resource(server.getChemicalTanks(null).getFirst()).parallelapi$insert(ChemicalStack.of(MekanismWorld.HYDROGEN, 1),
                E.pow(23).multiply(BigInteger.valueOf(25)).divide(E), false, AutomationType.EXTERNAL);
        resource(server.getFluidTanks(null).getFirst()).parallelapi$insert(new FluidStack(Fluids.WATER, 1),
                E.pow(23).multiply(BigInteger.valueOf(5)), false, AutomationType.EXTERNAL);
        ((NativeEnergyStorage) server.getEnergyContainer()).parallelapi$insertEnergy(
                BigNumber.valueOf(E.pow(24).multiply(BigInteger.valueOf(15)).divide(E)), false, AutomationType.EXTERNAL);
        // The client copy comes from setting the block state in the client level, not from a
        // constructor, so the level creates the block entity itself.
        clientLevel.setBlockAndUpdate(POS, MekanismWorld.FACTORY.defaultBlockState());
        client = (MekanismWorld.Factory) clientLevel.getBlockEntity(POS);
        serverMenu = new MekanismTileContainer<>(MENU, 1, server);
        clientMenu = new MekanismTileContainer<>(MENU, 1, client);
        // First sync: before this call the client copy holds none of the server's contents.
        clientMenu.receiveChanges(serverMenu.collectChanges());
        // If the client slot's exact store were off, exact() would read a store that the sync
        // never filled.
        assertTrue(items(client.getInventorySlots(null).get(1)).parallelapi$isEnabled());
    }

    /** Exact dust in lane 0's output, chemical tank 0, the fluid tank and the energy. */
    private static List<BigInteger> exact(MekanismWorld.Factory machine) {
        // The list is dust, fluid, chemical, energy in that order. orElseThrow fails the test when
        // the energy has no exact value.
        return List.of(items(machine.getInventorySlots(null).get(1)).parallelapi$amount(),
                resource(machine.getFluidTanks(null).getFirst()).parallelapi$amount(),
                resource(machine.getChemicalTanks(null).getFirst()).parallelapi$amount(),
                ((NativeEnergyStorage) machine.getEnergyContainer()).parallelapi$energy().getExactEnergy().orElseThrow());
    }

    /** Filled pixels of the element whose frame starts at screen x (the fill inside the frame). */
    private static int level(GuiGraphics graphics, int x) {
        // Gauge frames are one pixel wide, so the fill starts at x+1. The level is the fill's
        // height in pixels, and 0 when no fill starts there.
        return graphics.drawn.stream().filter(d -> d instanceof Fill f && f.minX() == x + 1).map(d -> (Fill) d)
                .mapToInt(f -> f.maxY() - f.minY()).findFirst().orElse(0);
    }

    /** The tooltip lines drawn with the mouse at (mouseX, mouseY). */
    private static List<String> tooltip(GuiMekanism<?> screen, int mouseX, int mouseY) {
        // Renders a fresh 400x300 frame with the mouse placed. Tooltip text starts 12 pixels right
        // of the mouse, which separates it from the other texts.
        return ClientScreens.render(screen, 400, 300, mouseX, mouseY).texts().stream().filter(t -> t.x() == mouseX + 12).map(Text::text).toList();
    }

    private static List<Text> labels(GuiGraphics graphics) {
        return graphics.texts().stream().filter(text -> text.text().startsWith("Parallel")).toList();
    }

    @SuppressWarnings("unchecked")
    private static NativeResourceStorage<ItemStack> items(Object slot) { return (NativeResourceStorage<ItemStack>) slot; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static NativeResourceStorage resource(Object tank) { return (NativeResourceStorage) tank; }
}
