// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a literal or translatable component that
// can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import net.minecraft.locale.Language;

/**
 * Holds no style, so colors and formatting are neither kept nor compared in equals; Minecraft's
 * MutableComponent carries a Style and its equals includes it.
 */
public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literalOf(String text) { return new MutableComponent(Objects.requireNonNull(text), null, null); }

    static MutableComponent translatableOf(String key, Object[] args) { return new MutableComponent(null, Objects.requireNonNull(key), args.clone()); }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }

    public Object[] getArgs() { return args == null ? new Object[0] : args.clone(); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getContentsString() {
        if (key == null) return text;
        return Language.getInstance().format(key, args);
    }

    @Override
    public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
            && Arrays.equals(c.args, args) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings); }
}
