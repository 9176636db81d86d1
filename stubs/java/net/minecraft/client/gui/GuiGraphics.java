// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only the members that parallelapi
// uses. Nothing is rasterised; every draw call is kept, in order, in the public list `drawn` so a
// run can print or assert what a screen drew.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One recorded draw call. */
    public sealed interface Drawn permits Text, Item, Decorations, Fill, Scissor, PoseOp {
    }

    /**
     * drawString: the plain text, where (as passed), colour (as given) and whether with shadow;
     * screenX/screenY is that point moved by the current pose (translate and scale).
     */
    public record Text(String text, int x, int y, int color, boolean shadow, float screenX, float screenY) implements Drawn {
    }

    /** renderItem: a copy of the stack drawn as an icon (screenX/screenY: through the pose). */
    public record Item(ItemStack stack, int x, int y, float screenX, float screenY) implements Drawn {
    }

    /**
     * renderItemDecorations: a copy of the stack and the count text shown (null when none);
     * screenX/screenY: through the pose.
     */
    public record Decorations(ItemStack stack, int x, int y, String countText, float screenX, float screenY) implements Drawn {
    }

    public record Fill(int minX, int minY, int maxX, int maxY, int color) implements Drawn {
    }

    /** enableScissor (enable = true, with the box) or disableScissor (enable = false, zero box). */
    public record Scissor(boolean enable, int minX, int minY, int maxX, int maxY) implements Drawn {
    }

    /** A pose operation (translate(double...) is recorded through the float one it calls): "push", "pop", "translate" or "scale", with its arguments (0 for push/pop). */
    public record PoseOp(String op, float x, float y, float z) implements Drawn {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final PoseStack pose = new RecordingPoseStack();

    /** The pose stack; push/pop/translate/scale through it are recorded as {@link PoseOp}s. */
    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        String value = text == null ? "" : text;
        drawn.add(new Text(value, x, y, color, shadow, screenX(x), screenY(y)));
        return x + font.width(value) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text == null ? "" : text.getString(), x, y, color, shadow);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        // Corners may come in any order; they are stored as min/max like a real fill.
        drawn.add(new Fill(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY), color));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        drawn.add(new Item(stack.copy(), x, y, screenX(x), screenY(y)));
    }

    /**
     * Draws the count of a stack: the given text, or the stack count when it is not 1 and no text
     * is given. Empty stacks draw nothing.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        // Only the count text is recorded; vanilla also draws the durability bar and the cooldown
        // overlay here.
        if (stack == null || stack.isEmpty()) return;
        String shown = text != null ? text : stack.getCount() != 1 ? String.valueOf(stack.getCount()) : null;
        drawn.add(new Decorations(stack.copy(), x, y, shown, screenX(x), screenY(y)));
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // The box is kept as given; vanilla intersects it with the enclosing scissor box, so
        // nested boxes never grow past their parent.
        scissors.push(new int[] {minX, minY, maxX, maxY});
        drawn.add(new Scissor(true, minX, minY, maxX, maxY));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
        // Vanilla restores the enclosing box after a pop; here only a disable with a zero box is
        // recorded.
        drawn.add(new Scissor(false, 0, 0, 0, 0));
    }

    /** The drawString calls only, in order. */
    public List<Text> texts() {
        List<Text> texts = new ArrayList<>();
        for (Drawn entry : drawn) if (entry instanceof Text text) texts.add(text);
        return texts;
    }

    /** The renderItemDecorations calls only, in order. */
    public List<Decorations> decorations() {
        List<Decorations> result = new ArrayList<>();
        for (Drawn entry : drawn) if (entry instanceof Decorations decoration) result.add(decoration);
        return result;
    }

    private float screenX(int x) {
        return pose.last().transformX(x);
    }

    private float screenY(int y) {
        return pose.last().transformY(y);
    }

    /** Records each pose operation and then applies it to the real stack. */
    private final class RecordingPoseStack extends PoseStack {
        @Override
        public void pushPose() {
            drawn.add(new PoseOp("push", 0, 0, 0));
            super.pushPose();
        }

        @Override
        public void popPose() {
            drawn.add(new PoseOp("pop", 0, 0, 0));
            super.popPose();
        }

        @Override
        public void translate(float x, float y, float z) {
            drawn.add(new PoseOp("translate", x, y, z));
            super.translate(x, y, z);
        }

        @Override
        public void scale(float x, float y, float z) {
            drawn.add(new PoseOp("scale", x, y, z));
            super.scale(x, y, z);
        }
    }
}
