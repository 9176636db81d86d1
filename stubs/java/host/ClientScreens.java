// Part of the stand-in host (standing in for the Minecraft client's screen rendering with NeoForge's hook): opens
// a screen at a window size, renders it and then posts ScreenEvent.Render.Post on the game bus, as NeoForge does.
package host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientScreens {
    private ClientScreens() {
    }

    /** Opens {@code screen} at width x height, draws one frame and returns what was drawn. */
    public static GuiGraphics render(Screen screen, int width, int height) {
        return render(screen, width, height, 0, 0);
    }

    /** The same with the mouse at (mouseX, mouseY), e.g. over an element to see its tooltip. */
    public static GuiGraphics render(Screen screen, int width, int height, int mouseX, int mouseY) {
        // Each call inits the screen again, unlike the client, which inits a screen only when it
        // opens or resizes.
        screen.init(Minecraft.getInstance(), width, height);
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0.0F);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0.0F));
        return graphics;
    }
}
