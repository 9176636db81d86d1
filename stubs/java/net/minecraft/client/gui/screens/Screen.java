// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only the members that parallelapi
// uses (public width/height, the title) plus the least a screen needs to be opened and rendered.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
        // Vanilla leaves minecraft and font unset until init; here they are set from construction.
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Opens the screen at the given window size: stores it and lays the screen out. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    /** Lays out the screen once its size is known. */
    protected void init() {
    }

    /** Draws the screen; a bare screen draws nothing. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
