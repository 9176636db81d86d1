// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members that parallelapi uses
// (the client singleton and its font).
package net.minecraft.client;

import net.minecraft.client.gui.Font;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The one font of the stand-in client; fixed advance per character, see {@link Font}. */
    public final Font font = new Font();

    protected Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
