// Stand-in for Minecraft's net.minecraft.ChatFormatting: text colours and styles by name, with RGB for colours.
package net.minecraft;

public enum ChatFormatting {
    BLACK("black", 0x000000), DARK_BLUE("dark_blue", 0x0000AA), DARK_GREEN("dark_green", 0x00AA00),
    DARK_AQUA("dark_aqua", 0x00AAAA), DARK_RED("dark_red", 0xAA0000), DARK_PURPLE("dark_purple", 0xAA00AA),
    GOLD("gold", 0xFFAA00), GRAY("gray", 0xAAAAAA), DARK_GRAY("dark_gray", 0x555555), BLUE("blue", 0x5555FF),
    GREEN("green", 0x55FF55), AQUA("aqua", 0x55FFFF), RED("red", 0xFF5555), LIGHT_PURPLE("light_purple", 0xFF55FF),
    YELLOW("yellow", 0xFFFF55), WHITE("white", 0xFFFFFF),
    OBFUSCATED("obfuscated", -1), BOLD("bold", -1), STRIKETHROUGH("strikethrough", -1), UNDERLINE("underline", -1),
    ITALIC("italic", -1), RESET("reset", -1);

    private final String name;
    private final int color;

    ChatFormatting(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() { return name; }

    public boolean isColor() { return color >= 0; }

    /** The RGB colour, or null for a style. */
    public Integer getColor() { return color >= 0 ? color : null; }

    public static ChatFormatting getByName(String name) {
        for (ChatFormatting format : values()) {
            if (format.name.equals(name)) return format;
        }
        return null;
    }
}
