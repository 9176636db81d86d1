// Part of the stand-in NeoForge host: the start command. Loads the mod as NeoForge would (NeoForgeHost), prints
// what it loaded, then runs one example: an Enrichment Chamber with inputs and energy, ticked until its recipe ends.
package host;

import java.nio.file.Path;

import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.tile.machine.TileEntityEnrichmentChamber;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        NeoForgeHost host = NeoForgeHost.start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Loaded mod " + host.modId + " (" + host.mod.getClass().getName() + "), beside " + NeoForgeHost.PRESENT_MODS);
        System.out.println("Event bus subscribers: " + host.subscribers.stream().map(Class::getSimpleName).toList());
        for (ModConfig config : host.container.getConfigs()) {
            System.out.println("Config " + config.getFullPath().toAbsolutePath() + ": " + config.getLoadedConfig().valueMap());
        }
        System.out.println("Capability providers: " + BlockCapability.providerCounts());

        MekanismWorld world = new MekanismWorld();
        TileEntityEnrichmentChamber chamber = world.chamber(BlockPos.ZERO);
        world.tick(1); // the machine's first tick takes it over (exact storage sized by the multiplier)
        ItemStack input = new ItemStack(MekanismWorld.ORE, 64);
        chamber.getInputSlot().insertItem(input, Action.EXECUTE, AutomationType.EXTERNAL);
        chamber.getEnergyContainer().setEnergy(chamber.getEnergyContainer().getMaxEnergy());
        long energy = chamber.getEnergyContainer().getEnergy();
        System.out.println("Example: " + chamber.getInputSlot().getStack() + " and " + energy + " J in an Enrichment Chamber, multiplier "
                + RecipeTakeover.multiplierFor(chamber).toInputString() + " (takeover defaultMultiplier)");
        int ticks = 0;
        while (chamber.getOutputSlot().getStack().isEmpty() && ticks < 1000) {
            world.tick(1);
            ticks++;
        }
        System.out.println("After " + ticks + " ticks: input " + chamber.getInputSlot().getStack() + ", output " + chamber.getOutputSlot().getStack()
                + ", energy used " + (energy - chamber.getEnergyContainer().getEnergy()) + " J");
        System.out.println("Mixins: " + MixinClassLoader.appliedMixinCount() + " applied to " + MixinClassLoader.appliedMixins().size()
                + " classes of " + MixinClassLoader.mixinConfigNames());
    }
}
