/*
 * Holds an immutable, validated takeover policy and the rules for matching machines against it.
 * compile() parses raw config strings into multipliers and copies the lists. The compact
 * constructor checks every selector, family, offset and multiplier, throwing
 * IllegalArgumentException on the first bad one. selected(), accepts() and multiplier() answer
 * queries against a built policy. PolicyCache keeps the active policy in a volatile field and,
 * when a compile fails, decides whether to keep the previous policy or fall back to disabled().
 */
package icu.kudikan.parallelapi.takeover;

import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public record TakeoverRules(
        boolean enabled,
        List<String> mods,
        List<String> machines,
        List<String> excludedMods,
        List<String> excludedMachines,
        Set<String> families,
        boolean virtualResources,
        boolean showUi,
        int uiX,
        int uiY,
        BigInteger defaultMultiplier,
        Map<String, BigInteger> modMultipliers,
        Map<String, BigInteger> machineMultipliers
) {
    public TakeoverRules {
        // The stored lists are immutable copies. List.copyOf and Set.copyOf throw
        // NullPointerException on a null list or element, and load() treats that like any other
        // failed compile.
        mods = validatedSelectors(mods, false, "enabledMods");
        machines = validatedSelectors(machines, true, "enabledMachines");
        excludedMods = validatedSelectors(excludedMods, false, "excludedMods");
        excludedMachines = validatedSelectors(excludedMachines, true, "excludedMachines");
        families = Set.copyOf(families);
        for (String family : families) {
            if (!validFamily(family)) throw new IllegalArgumentException("Invalid controller family: " + family);
        }
        // The constructor is public, so this check also covers policies built without going
        // through parseMultiplier.
        if (defaultMultiplier == null || defaultMultiplier.signum() <= 0) {
            throw new IllegalArgumentException("defaultMultiplier must be a positive decimal integer");
        }
        if (uiX < -4096 || uiX > 4096 || uiY < -4096 || uiY > 4096) {
            throw new IllegalArgumentException("UI offsets must be between -4096 and 4096");
        }
        modMultipliers = validatedMultiplierMap(modMultipliers, false, "modMultipliers");
        machineMultipliers = validatedMultiplierMap(machineMultipliers, true, "machineMultipliers");
    }

    public static TakeoverRules disabled() {
        return new TakeoverRules(false, List.of(), List.of(), List.of(), List.of(), Set.of(), false, false, 0, -24,
                BigInteger.ONE, Map.of(), Map.of());
    }

    public static TakeoverRules defaults() {
        return new TakeoverRules(true, List.of("mekanism", "ae2", "extendedae"), List.of(), List.of(), List.of(),
                Set.of("mekanism_cached_recipe", "ae_ordinary", "ae_inscriber"), true, true, 0, -24,
                BigInteger.ONE, Map.of(), Map.of());
    }

    static TakeoverRules compile(
            boolean enabled, List<? extends String> mods, List<? extends String> machines,
            List<? extends String> excludedMods, List<? extends String> excludedMachines,
            Collection<? extends String> families, boolean virtualResources, boolean showUi, int uiX, int uiY,
            String defaultMultiplier, List<? extends String> modMultipliers,
            List<? extends String> machineMultipliers
    ) {
        // Multiplier strings are parsed before the constructor runs, so a bad number fails here
        // with its own message.
        return new TakeoverRules(enabled, List.copyOf(mods), List.copyOf(machines), List.copyOf(excludedMods),
                List.copyOf(excludedMachines), Set.copyOf(families), virtualResources, showUi, uiX, uiY,
                parseMultiplier(defaultMultiplier, "defaultMultiplier"),
                assignments(modMultipliers, false), assignments(machineMultipliers, true));
    }

    public boolean selected(String blockId, String typeId) {
        if (!enabled) return false;
        String namespace = namespace(blockId);
        // Exclusions are tested first, so a machine that is both included and excluded is
        // rejected. mods and excludedMods are matched against the namespace only; for example,
        // "examplemod:crusher" is checked as "examplemod".
        if (matches(excludedMods, namespace) || matches(excludedMachines, blockId) || matches(excludedMachines, typeId)) return false;
        return matches(mods, namespace) || matches(machines, blockId) || matches(machines, typeId);
    }

    public boolean accepts(String blockId, String typeId, String family) {
        // A null family short-circuits before selected() runs; otherwise the machine must be
        // selected and its family must be listed.
        return family != null && selected(blockId, typeId) && families.contains(family);
    }

    /**
     * Lookup order is the exact block ID, then the block-entity type ID, then the block's
     * namespace, then the default. For example, with machineMultipliers {examplemod:crusher=1024}
     * and modMultipliers {examplemod=128}, examplemod:crusher gives 1024 and examplemod:press
     * gives 128. The enabled flag and exclusions are not consulted here.
     */
    public BigInteger multiplier(String blockId, String typeId) {
        BigInteger exact = machineMultipliers.get(blockId);
        if (exact == null) exact = machineMultipliers.get(typeId);
        if (exact == null) exact = modMultipliers.get(namespace(blockId));
        return exact == null ? defaultMultiplier : exact;
    }

    public static String namespace(String id) {
        if (id == null) return "";
        int colon = id.indexOf(':');
        // An ID without a colon is returned whole, so "ae2" and "ae2:*" both have the namespace
        // "ae2".
        return colon < 0 ? id : id.substring(0, colon);
    }

    private static boolean matches(List<String> selectors, String id) {
        if (id == null || id.isEmpty()) return false;
        for (String selector : selectors) {
            // A "ns:*" selector matches any ID in that namespace, and also a bare "ns", because a
            // bare ID is its own namespace.
            if (selector.equals("*") || selector.equals(id)
                    || (selector.endsWith(":*") && namespace(selector).equals(namespace(id)))) return true;
        }
        return false;
    }

    private static List<String> validatedSelectors(List<String> selectors, boolean machine, String name) {
        List<String> copy = List.copyOf(selectors);
        for (String selector : copy) {
            if (!validSelector(selector, machine)) {
                throw new IllegalArgumentException("Invalid selector in " + name + ": " + selector);
            }
        }
        return copy;
    }

    private static Map<String, BigInteger> validatedMultiplierMap(Map<String, BigInteger> multipliers, boolean machine, String name) {
        Map<String, BigInteger> copy = Map.copyOf(multipliers);
        for (Map.Entry<String, BigInteger> entry : copy.entrySet()) {
            String selector = entry.getKey();
            BigInteger value = entry.getValue();
            // Wildcards, including a lone "*", are rejected so that each key names one exact mod
            // or machine.
            if (!validSelector(selector, machine) || selector.contains("*")) {
                throw new IllegalArgumentException("Invalid exact selector in " + name + ": " + selector);
            }
            if (value.signum() <= 0) {
                throw new IllegalArgumentException("Multiplier in " + name + " must be positive: " + selector);
            }
        }
        return copy;
    }

    private static BigInteger parseMultiplier(String value, String name) {
        if (!validMultiplier(value)) throw new IllegalArgumentException(name + " must be a positive decimal integer");
        return new BigInteger(value);
    }

    private static boolean validFamily(String family) {
        return family != null && family.matches("[a-z0-9_.-]+");
    }

    public static boolean validSelector(Object value, boolean machine) {
        return value instanceof String text
                && (text.equals("*") || text.matches(machine ? "[a-z0-9_.-]+:(?:[a-z0-9_./-]+|\\*)" : "[a-z0-9_.-]+"));
    }

    public static boolean validMultiplier(Object value) {
        // Only digits are allowed, so signs, spaces and decimals fail. Leading zeros pass ("007"
        // is 7), while "0" and "000" fail the sign check. There is no upper bound.
        return value instanceof String text && text.matches("[0-9]+") && new BigInteger(text).signum() > 0;
    }

    public static boolean validAssignment(Object value, boolean machine) {
        if (!(value instanceof String text)) return false;
        // The -1 limit keeps trailing empty parts, so "examplemod=" splits into two parts and
        // fails on the empty multiplier, while "a=b=c" gives three parts and fails the length
        // check.
        String[] pair = text.split("=", -1);
        return pair.length == 2 && validSelector(pair[0], machine) && !pair[0].contains("*") && validMultiplier(pair[1]);
    }

    public static Map<String, BigInteger> assignments(List<? extends String> entries, boolean machine) {
        Map<String, BigInteger> result = new LinkedHashMap<>();
        for (String entry : entries) {
            if (!validAssignment(entry, machine)) throw new IllegalArgumentException("Invalid parallelism rule: " + entry);
            String[] pair = entry.split("=", -1);
            // putIfAbsent returns the existing value on a repeated key, so "examplemod=2" followed
            // by "examplemod=4" throws instead of letting the later entry win.
            if (result.putIfAbsent(pair[0], new BigInteger(pair[1])) != null) {
                throw new IllegalArgumentException("Duplicate parallelism rule: " + pair[0]);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * accepted is true only for a successful load. retainedPrevious is true only for a failed load
     * that kept an earlier policy. failure holds the exception on any failed load.
     */
    record LoadResult(boolean accepted, boolean retainedPrevious, RuntimeException failure) {
    }

    static final class PolicyCache {
        /**
         * Volatile so that readers calling current() without the lock see a fully built policy as
         * soon as load() or unload() publishes it.
         */
        private volatile TakeoverRules current = TakeoverRules.disabled();
        /**
         * Read and written only inside the synchronized methods; it records whether a load has
         * succeeded since creation or the last unload.
         */
        private boolean hasValidPolicy;

        TakeoverRules current() {
            return current;
        }

        synchronized LoadResult load(Supplier<TakeoverRules> compiler) {
            try {
                // A supplier that returns null is turned into a NullPointerException and handled
                // like any other compile failure.
                TakeoverRules candidate = Objects.requireNonNull(compiler.get());
                current = candidate;
                hasValidPolicy = true;
                return new LoadResult(true, false, null);
            } catch (RuntimeException failure) {
                boolean retainedPrevious = hasValidPolicy;
                // With no earlier valid policy, current is reset to disabled, so no machine is
                // selected until a later load succeeds.
                if (!retainedPrevious) current = TakeoverRules.disabled();
                return new LoadResult(false, retainedPrevious, failure);
            }
        }

        synchronized void unload() {
            current = TakeoverRules.disabled();
            hasValidPolicy = false;
        }
    }
}
