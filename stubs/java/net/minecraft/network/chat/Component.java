// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal and translatable text with siblings;
// getString() resolves translation keys through the en_us language files on the class path.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Component extends FormattedText {
    /** Saves a component as NBT: {text} or {translate, with:[...]} plus {extra:[...]}; arguments are kept as their text. */
    Codec<Component> CODEC = Codec.of(Component::toTag, Component::fromTag);

    static MutableComponent literal(String text) { return MutableComponent.literalOf(text); }

    static MutableComponent translatable(String key) { return MutableComponent.translatableOf(key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translatableOf(key, args); }

    /** The text of this component alone, without siblings. */
    String getContentsString();

    List<Component> getSiblings();

    @Override
    default String getString() {
        var text = new StringBuilder(getContentsString());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    /**
     * Always builds a compound, even for plain text; Minecraft's component codec saves text with
     * no style or siblings as a bare string, which fromTag here still reads.
     */
    private static Tag toTag(Component component) {
        var tag = new CompoundTag();
        if (component instanceof MutableComponent mutable && mutable.getKey() != null) {
            tag.putString("translate", mutable.getKey());
            var with = new ListTag();
            for (Object arg : mutable.getArgs()) {
                with.add(arg instanceof Component c ? toTag(c) : StringTag.valueOf(String.valueOf(arg)));
            }
            if (!with.isEmpty()) tag.put("with", with);
        } else {
            tag.putString("text", component.getContentsString());
        }
        if (!component.getSiblings().isEmpty()) {
            var extra = new ListTag();
            for (Component sibling : component.getSiblings()) extra.add(toTag(sibling));
            tag.put("extra", extra);
        }
        return tag;
    }

    private static Component fromTag(Tag raw) {
        if (raw instanceof StringTag text) return literal(text.getAsString());
        if (!(raw instanceof CompoundTag tag)) throw new IllegalArgumentException("Not a component: " + raw);
        MutableComponent result;
        if (tag.contains("translate", Tag.TAG_STRING)) {
            ListTag with = tag.getList("with", Tag.TAG_COMPOUND);
            if (with.isEmpty()) with = tag.getList("with", Tag.TAG_STRING);
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                Tag arg = with.get(i);
                args[i] = arg instanceof StringTag s ? s.getAsString() : fromTag(arg);
            }
            result = translatable(tag.getString("translate"), args);
        } else {
            result = literal(tag.getString("text"));
        }
        for (Tag sibling : tag.getList("extra", Tag.TAG_COMPOUND)) result.append(fromTag(sibling));
        return result;
    }
}
