/*
 * Renders machine screens in a 400×300 client and checks the "Parallel" label: its text, position
 * and colour. The label depends on the takeover config's multiplier, its ui offsets, its ui
 * enabled flag and its machine exclusions. render builds an AE2 screen for machines that are
 * IUpgradeableObject and a Mekanism tile screen for the rest. labels keeps only the drawn texts
 * that start with "Parallel". place registers a new block and block entity type under a given id
 * and sets the machine at the next x position, so ExtendedAE and AE2 machines can be tested
 * without their own registration. After each test the takeover file is reloaded empty.
 */
package icu.kudikan.parallelapi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.api.upgrades.IUpgradeableObject;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.client.gui.AEBaseScreen;
import appeng.menu.implementations.UpgradeableMenu;
import com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter;
import com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler;
import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;
import host.ClientScreens;
import host.MekanismWorld;
import host.NeoForgeHost;
import java.util.List;
import java.util.Set;
import mekanism.client.gui.GuiMekanismTile;
import mekanism.common.inventory.container.MekanismContainer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Scissor;
import net.minecraft.client.gui.GuiGraphics.Text;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfiguredTakeoverOverlayTest {
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    /**
     * The colour expected on every label, whether drawn by the unified overlay or by the
     * ExtendedAE screens.
     */
    private static final int TEAL = 0x55E0C8;
    private final NeoForgeHost host = NeoForgeHost.start();
    private final MekanismWorld world = new MekanismWorld();
    /**
     * The next x position for place. Each call takes it and advances it, so no two placed machines
     * share a block.
     */
    private int x = 1;

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
    }

    @Test
    void takenOverMachineScreensShowTheUnifiedLabelAtTheGuiCorner() {
        BlockEntity chamber = world.chamber(BlockPos.ZERO);
        world.tick(1);
        // The gui corner is at 112, 67. Offsets 5 and -24 move the label to 117, 43, and a
        // multiplier of 1200 is shown in short form as x1.2K.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"1200\"\n[ui]\noffsetX = 5\noffsetY = -24");
        GuiGraphics graphics = render(chamber);
        // 400x300 window: the 176x166 gui sits at left 112, top 67.
        assertEquals(List.of(new Text("Parallel: x1.2K", 117, 43, TEAL, true, 117, 43)), labels(graphics));
        // The label is drawn between an enabled scissor that covers the whole window and a
        // disabled one.
        assertEquals(List.of(new Scissor(true, 0, 0, 400, 300), new Scissor(false, 0, 0, 0, 0)),
                graphics.drawn.stream().filter(Scissor.class::isInstance).toList());

        // Offset 230 puts the label at x 342. The full text does not fit there, so it is shortened
        // to "Parallel" followed by an ellipsis.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"1200\"\n[ui]\noffsetX = 230");
        assertEquals("Parallel\u2026", labels(render(chamber)).getFirst().text(), "x 342 leaves 54 px before the right margin");

        // This file replaces the multiplier setting as well. The chamber's id is excluded, so
        // nothing is drawn.
        host.reload(TAKEOVER, "[takeover]\nexcludedMachines = [\"mekanism:enrichment_chamber\"]");
        assertEquals(List.of(), labels(render(chamber)));
    }

    @Test
    void withoutTheUnifiedLabelExtendedAeScreensShowTheirOwnWhenNotOne() {
        // Three ExtendedAE machines and the AE2 inscriber, each under its own freshly registered
        // block id.
        List<BlockEntity> machines = List.of(
                place("extendedae:label_assembler", TileCrystalAssembler::new),
                place("extendedae:label_cutter", TileCircuitCutter::new),
                place("extendedae:label_ex_inscriber", TileExInscriber::new),
                place("ae2:label_inscriber", InscriberBlockEntity::new));
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"\n[ui]\nenabled = false");
        for (BlockEntity machine : machines) {
            List<Text> labels = labels(render(machine));
            // With the unified label off, the ExtendedAE screens draw their own label at 6, 18
            // with no shadow. The plain inscriber draws none.
            assertEquals(machine instanceof InscriberBlockEntity ? List.of() : List.of(new Text("Parallel: x8", 6, 18, TEAL, false, 118, 85)),
                    labels, machine.getClass().getSimpleName());
        }
        // No multiplier is set here, and the assertion below finds no label for the assembler.
        host.reload(TAKEOVER, "[ui]\nenabled = false");
        assertEquals(List.of(), labels(render(machines.getFirst())), "a multiplier of 1 shows nothing");
    }

    /**
     * The type's supplier returns null because machines are only ever built through the given
     * factory, never by the type. The block must be registered before the type that names it.
     */
    private <T extends BlockEntity> T place(String id, TriFunction<BlockEntityType<?>, BlockPos, BlockState, T> factory) {
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
        BlockEntityType<T> type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>((pos, state) -> null, Set.of(block)));
        T machine = factory.apply(type, new BlockPos(x++, 0, 0), block.defaultBlockState());
        world.level.setBlockEntity(machine);
        return machine;
    }

    /**
     * A three-argument function, since java.util.function stops at two arguments. It matches the
     * constructors of all four machines.
     */
    interface TriFunction<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    /**
     * Both branches render at 400×300, the window size the expected coordinates are based on.
     */
    private static GuiGraphics render(BlockEntity machine) {
        if (machine instanceof IUpgradeableObject host) {
            return ClientScreens.render(new AEBaseScreen<>(new UpgradeableMenu<>(new MenuType<>("ae2:machine"), 1, host), Component.literal("M")), 400, 300);
        }
        MekanismContainer menu = new MekanismContainer(new MenuType<>("mekanism:machine"), 1);
        // The cast holds for the chamber, the only machine passed here that is not an
        // IUpgradeableObject.
        return ClientScreens.render(new GuiMekanismTile<>(menu, (mekanism.common.tile.base.TileEntityMekanism) machine, Component.literal("M")), 400, 300);
    }

    private static List<Text> labels(GuiGraphics graphics) {
        // Other texts on the screen, such as the "M" title, are dropped, so an empty list means no
        // Parallel label was drawn.
        return graphics.texts().stream().filter(text -> text.text().startsWith("Parallel")).toList();
    }
}
