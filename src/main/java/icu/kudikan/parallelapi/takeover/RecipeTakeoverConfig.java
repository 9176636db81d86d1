/*
 * Declares the server-side takeover config file and turns its raw values into a compiled
 * TakeoverRules policy, which the rest of the takeover code reads through rules(). The static
 * block builds the spec with a takeover section and a ui section. register() attaches the spec to
 * the mod container and hooks the load, reload and unload events. Loading and reloading both
 * compile every value through the shared PolicyCache, which either swaps in the new policy or
 * keeps the previous one. Unloading resets the cache to the disabled policy.
 */
package icu.kudikan.parallelapi.takeover;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecipeTakeoverConfig {
    public static final String FILE_NAME = "parallelapi-takeover.toml";
    private static final Logger LOGGER = LoggerFactory.getLogger("Parallel API takeover config");
    /**
     * Single holder of the compiled policy. Readers get it without locking through rules(), and
     * refresh() and the unload listener are its only writers here.
     */
    private static final TakeoverRules.PolicyCache POLICY = new TakeoverRules.PolicyCache();
    public static final ModConfigSpec SPEC;
    /**
     * These ConfigValues are read only inside refresh(); callers see the compiled TakeoverRules
     * instead of the raw values.
     */
    private static final ModConfigSpec.ConfigValue<Boolean> ENABLED, VIRTUAL, UI;
    private static final ModConfigSpec.ConfigValue<Integer> UI_X, UI_Y;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> MODS, MACHINES;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_MODS, EXCLUDED_MACHINES;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> FAMILIES;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> MOD_MULTIPLIERS, MACHINE_MULTIPLIERS;
    private static final ModConfigSpec.ConfigValue<String> MULTIPLIER;

    static {
        // Values are accepted as written here; they are validated when compiled in refresh(),
        // so an invalid edit keeps the last valid policy instead of being reset to defaults.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Configuration-driven recipe takeover. Mod selection is separate from controller-protocol support.",
                        "\u914d\u7f6e\u9a71\u52a8\u914d\u65b9\u63a5\u7ba1\uff1b\u5199\u5165mod ID\u4f1a\u81ea\u52a8\u63a5\u7ba1\u5339\u914d\u516c\u5171\u63a7\u5236\u5668\u534f\u8bae\u7684\u673a\u5668\uff0c\u672a\u77e5\u63a7\u5236\u5668\u4e0d\u4f1a\u5047\u88c5\u6210\u529f\u3002")
                .push("takeover");
        // Key takeover.enabled; the section push keeps it distinct from ui.enabled below.
        ENABLED = b.comment("Master switch. Existing exact contents and prepaid jobs are preserved when disabled.",
                        "\u603b\u5f00\u5173\u3002\u5173\u95ed\u4e0d\u4f1a\u5220\u9664\u5df2\u6709\u865a\u62df\u8d44\u6e90\u6216\u5df2\u4ed8\u6b3e\u6279\u6b21\u3002")
                .define("enabled", true, value -> true);
        // These defaults, like the family, UI and multiplier defaults below, match
        // TakeoverRules.defaults(), while the cache starts from disabled() until the first
        // successful load.
        MODS = b.comment("Mod namespaces to accelerate. [\"*\"] selects every matching controller; [] selects no mod.",
                        "\u53ef\u52a0\u901fmod ID\uff1b\u53ef\u5199[\"*\"]\u3002\u540d\u5355\u4e0d\u662f\u786c\u7f16\u7801\u517c\u5bb9\u8868\u3002")
                .defineListAllowEmpty("enabledMods", List.of("mekanism", "ae2", "extendedae"),
                        value -> true);
        MACHINES = b.comment("Extra block or block-entity IDs, e.g. examplemod:crusher or examplemod:*.",
                        "\u5355\u72ec\u52a0\u5165\u673a\u5668\u6ce8\u518cID\uff1b\u53ef\u8986\u76d6\u672a\u5217\u5165enabledMods\u7684\u6a21\u7ec4\u3002")
                .defineListAllowEmpty("enabledMachines", List.of(), value -> true);
        EXCLUDED_MODS = b.comment("Exclusions always win over inclusion and multiplier rules.",
                        "\u6392\u9664\u89c4\u5219\u4f18\u5148\u3002")
                .defineListAllowEmpty("excludedMods", List.of(), value -> true);
        EXCLUDED_MACHINES = b.comment("Exclude blocks or block-entity IDs; namespace:* is accepted.",
                        "\u4e0d\u63a5\u7ba1\u7684\u673a\u5668\u3002")
                .defineListAllowEmpty("excludedMachines", List.of(), value -> true);
        FAMILIES = b.comment("Automatically recognized execution protocols. New adapters can register additional protocol IDs.",
                        "\u6309\u6267\u884c\u534f\u8bae\u800c\u4e0d\u662fmod\u540d\u5b57\u63a5\u7ba1\uff1b\u672a\u8bc6\u522b\u7684\u63a7\u5236\u5668\u4fdd\u6301\u539f\u884c\u4e3a\u5e76\u8fdb\u5165\u8bca\u65ad\u3002")
                .defineListAllowEmpty("controllerFamilies", List.of("mekanism_cached_recipe", "ae_ordinary", "ae_inscriber"),
                        value -> true);
        VIRTUAL = b.comment("Exact item/fluid/chemical/energy storage for new takeovers. Required for batches beyond native storage bounds.",
                        "\u65b0\u63a5\u7ba1\u673a\u5668\u4f7f\u7528\u865a\u62df\u8d44\u6e90\u3002\u5173\u95ed\u65f6\u4fdd\u7559\u5e76\u6392\u7a7a\u5df2\u7ecf\u4fdd\u5b58\u7684\u7cbe\u786e\u72b6\u6001\u3002")
                .define("virtualResources", true, value -> true);
        // Kept as a string so values past the int and long range survive; parseMultiplier turns it
        // into a BigInteger and rejects zero, signs or non-digits such as "0" or "-2".
        MULTIPLIER = b.comment("Fixed exact multiplier; multiplies registered accelerator providers. No torch is required when >1.",
                        "\u9ed8\u8ba4\u56fa\u5b9a\u5e76\u884c\u500d\u7387\uff1b\u4e0e\u5916\u90e8\u52a0\u901f\u6765\u6e90\u76f8\u4e58\uff0c\u6b63\u5341\u8fdb\u5236\u6574\u6570\u5b57\u7b26\u4e32\u3002")
                .define("defaultMultiplier", "1", value -> true);
        MOD_MULTIPLIERS = b.comment("Per-mod fixed multipliers, e.g. [\"examplemod=128\"]. Decimal integers, never int/long.",
                        "\u6309mod\u8986\u76d6\u56fa\u5b9a\u500d\u7387\u3002")
                .defineListAllowEmpty("modMultipliers", List.of(), value -> true);
        MACHINE_MULTIPLIERS = b.comment("Per-machine fixed multipliers override mod/default values, e.g. [\"examplemod:crusher=1024\"].",
                        "\u673a\u5668\u500d\u7387 > mod\u500d\u7387 > \u9ed8\u8ba4\u500d\u7387\uff1b\u6392\u9664\u89c4\u5219\u4ecd\u7136\u4f18\u5148\u3002")
                .defineListAllowEmpty("machineMultipliers", List.of(), value -> true);
        // Closes the takeover section before opening ui, so the UI keys land in their own table.
        b.pop().push("ui");
        UI = b.comment("One unified parallel label for selected, recognized machines. No label claims an unknown controller is accelerated.",
                        "\u81ea\u52a8\u6dfb\u52a0\u7edf\u4e00\u5e76\u884cUI\uff0c\u4e0d\u4e3a\u672a\u77e5\u63a7\u5236\u5668\u663e\u793a\u5047\u500d\u7387\u3002")
                .define("enabled", true, value -> true);
        UI_X = b.comment("Label X offset relative to the container's left edge.").define("offsetX", 0, value -> true);
        // The record constructor rejects offsets outside -4096..4096, so an out-of-range edit
        // fails the whole compile.
        UI_Y = b.comment("Label Y offset relative to the container's top edge.").define("offsetY", -24, value -> true);
        b.pop();
        SPEC = b.build();
    }

    private RecipeTakeoverConfig() {
    }
    /**
     * Returns whatever the cache last accepted, or the disabled policy before any successful load
     * and after an unload; the cache field is volatile, so any thread sees the latest published
     * policy.
     */
    public static TakeoverRules rules() { return POLICY.current(); }

    public static void register(IEventBus bus, ModContainer container) {
        // Registered as a SERVER config, so the policy follows the server's copy of the file.
        container.registerConfig(ModConfig.Type.SERVER, SPEC, FILE_NAME);
        // The initial load and later reloads share one path, so a bad value at startup is handled
        // like a bad edit at runtime.
        bus.addListener((ModConfigEvent.Loading event) -> refresh(event.getConfig()));
        bus.addListener((ModConfigEvent.Reloading event) -> refresh(event.getConfig()));
        bus.addListener((ModConfigEvent.Unloading event) -> {
            // Only this spec's unload clears the policy; after that, a failing load falls back to
            // disabled rather than to the earlier valid rules.
            if (event.getConfig().getSpec() == SPEC) POLICY.unload();
        });
    }

    private static void refresh(ModConfig config) {
        // Ignores events whose config was not built from SPEC, so only this file drives the
        // policy.
        if (config.getSpec() != SPEC) return;
        // The values are read inside the supplier, so a failure while reading or compiling is
        // caught by the cache's try block and reported below instead of escaping the event
        // listener.
        TakeoverRules.LoadResult result = POLICY.load(() -> TakeoverRules.compile(
                ENABLED.get(), MODS.get(), MACHINES.get(), EXCLUDED_MODS.get(), EXCLUDED_MACHINES.get(), FAMILIES.get(),
                VIRTUAL.get(), UI.get(), UI_X.get(), UI_Y.get(), MULTIPLIER.get(),
                MOD_MULTIPLIERS.get(), MACHINE_MULTIPLIERS.get()
        ));
        // A null failure means the new policy was accepted, and nothing is logged.
        if (result.failure() != null) {
            // retainedPrevious is true only when an earlier load succeeded and no unload came
            // since; for example, a reload that sets defaultMultiplier to "0" keeps the prior
            // rules.
            if (result.retainedPrevious()) {
                LOGGER.error("Rejected invalid takeover config; retaining the last valid policy.", result.failure());
            } else {
                LOGGER.error("Rejected invalid takeover config; no valid policy is loaded, so takeover remains disabled.", result.failure());
            }
        }
    }
}
