// Stand-in for Minecraft's net.minecraft.client.gui.Font: only the members that parallelapi uses.
// Every code point is CHAR_WIDTH pixels wide, so widths are deterministic in tests.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    /** The longest prefix of {@code text} (whole code points) that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) return "";
        int end = 0;
        int used = 0;
        while (end < text.length()) {
            int next = end + Character.charCount(text.codePointAt(end));
            if (used + CHAR_WIDTH > maxWidth) break;
            used += CHAR_WIDTH;
            end = next;
        }
        return text.substring(0, end);
    }
}
