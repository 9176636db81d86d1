// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a literal or translatable component that
// can be appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> style = new ArrayList<>();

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

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style.addAll(Arrays.asList(formats));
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
    public List<ChatFormatting> getStyle() { return Collections.unmodifiableList(style); }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.siblings.addAll(siblings);
        copy.style.addAll(style);
        return copy;
    }

    @Override
    public MutableComponent plainCopy() { return new MutableComponent(text, key, args); }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
            && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.style.equals(style);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings, style); }

    @Override
    public String toString() {
        return (key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}")
            + (siblings.isEmpty() ? "" : ", siblings=" + siblings) + (style.isEmpty() ? "" : ", style=" + style);
    }
}
