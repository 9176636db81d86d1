/*
 * Builds the mod's NeoForge config spec in a static block with three sections: a global exact
 * batch limit, native Mekanism recipe settings, and Applied Energistics 2 recipe settings. Each
 * value is held in a private field and read through a static getter, so the getters return
 * whatever the loaded config currently holds. SPEC is the single built spec holding all of them.
 */
package icu.kudikan.parallelapi.config;

import java.math.BigInteger;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ParallelApiConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLE_NATIVE_MEK_RECIPE_PARALLELISM;
    private static final ModConfigSpec.IntValue MAX_NATIVE_MEK_OPERATIONS_PER_LANE;
    private static final ModConfigSpec.BooleanValue ENABLE_AE2_INSCRIBER_PARALLELISM;
    private static final ModConfigSpec.IntValue MAX_AE2_INSCRIBER_OPERATIONS_PER_CRAFT;
    private static final ModConfigSpec.IntValue MAX_EXTENDEDAE_OPERATIONS_PER_CRAFT;
    private static final ModConfigSpec.ConfigValue<String> MAX_EXACT_OPERATIONS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("exactRecipeBatches");
        // Stored as a string so the limit can exceed any primitive range.
        MAX_EXACT_OPERATIONS = builder
                .comment("Exact arithmetic batch limit for supported Mekanism/AE recipe controllers. "
                        + "Decimal integer string; 0 uses provider/input/output/energy bounds without a primitive cap.")
                .define("maxOperationsPerBatch", "0", value -> {
                    // The validator rejects anything that is not a String.
                    if (!(value instanceof String text)) {
                        return false;
                    }
                    try {
                        // Accepts any text BigInteger can parse whose sign is not negative, so
                        // "+5" and "-0" both pass.
                        return new BigInteger(text).signum() >= 0;
                    } catch (NumberFormatException ignored) {
                        return false;
                    }
                });
        // Each push is closed by a pop before the next section, so every key lands under its own
        // section.
        builder.pop();

        builder.comment("Parallelism applied to ordinary Mekanism CachedRecipe machines.").push("nativeMekanismRecipes");
        ENABLE_NATIVE_MEK_RECIPE_PARALLELISM = builder
                .comment("Allow registered parallelism providers to increase native Mekanism recipe batches.")
                .define("enabled", true);
        // Ranges from 1 to Integer.MAX_VALUE, so zero or a negative lane limit is rejected.
        MAX_NATIVE_MEK_OPERATIONS_PER_LANE = builder
                .comment("Compatibility safety limit for one native Mekanism recipe lane. Integer.MAX_VALUE lets "
                        + "supported deterministic recipes use exactRecipeBatches.maxOperationsPerBatch without "
                        + "an int cap; a lower value is an explicit safety cap.")
                .defineInRange("maxOperationsPerLanePerTick", Integer.MAX_VALUE, 1, Integer.MAX_VALUE);
        builder.pop();

        builder.comment("Parallelism for compatible Applied Energistics 2 recipe machines.").push("ae2Recipes");
        ENABLE_AE2_INSCRIBER_PARALLELISM = builder
                .comment("Allow parallel providers to batch valid Inscriber operations. Molecular Assemblers are "
                        + "not included because their pattern/crafting semantics differ.")
                .define("inscriberEnabled", true);
        MAX_AE2_INSCRIBER_OPERATIONS_PER_CRAFT = builder
                .comment("Legacy int-adapter limit. The exact Inscriber controller uses "
                        + "exactRecipeBatches.maxOperationsPerBatch plus actual input/output/energy bounds instead.")
                .defineInRange("maxInscriberOperationsPerCraft", 64, 1, 1_048_576);
        MAX_EXTENDEDAE_OPERATIONS_PER_CRAFT = builder
                .comment("Legacy int-adapter limit. Exact Circuit Cutter, Crystal Assembler and Extended Inscriber "
                        + "controllers use exactRecipeBatches.maxOperationsPerBatch plus actual resource bounds instead.")
                .defineInRange("maxExtendedAEOperationsPerCraft", 64, 1, 1_048_576);
        builder.pop();

        SPEC = builder.build();
    }

    private ParallelApiConfig() {
    }

    public static boolean nativeMekanismRecipeParallelismEnabled() {
        return ENABLE_NATIVE_MEK_RECIPE_PARALLELISM.get();
    }

    public static BigInteger limitExactBatch(BigInteger upper) {
        // The string is parsed again on every call. A value of 0 means no cap and returns upper
        // unchanged; otherwise the smaller value is returned. With upper 500, "200" gives 200 and
        // "0" gives 500.
        BigInteger configured = new BigInteger(MAX_EXACT_OPERATIONS.get());
        return configured.signum() == 0 ? upper : upper.min(configured);
    }

    public static int maxNativeMekanismOperationsPerLane() {
        return MAX_NATIVE_MEK_OPERATIONS_PER_LANE.get();
    }

    public static boolean ae2InscriberParallelismEnabled() {
        return ENABLE_AE2_INSCRIBER_PARALLELISM.get();
    }

    public static int maxAe2InscriberOperationsPerCraft() {
        return MAX_AE2_INSCRIBER_OPERATIONS_PER_CRAFT.get();
    }

    public static int maxExtendedAeOperationsPerCraft() {
        return MAX_EXTENDEDAE_OPERATIONS_PER_CRAFT.get();
    }
}
