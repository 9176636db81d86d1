/*
 * Draws a one-line status label over a container screen after it has rendered, while the unified
 * UI setting is on. The render handler finds the block entity behind the screen with a bounded
 * reflective breadth-first search over the screen, its menu, their block-entity fields and a fixed
 * list of no-argument accessors. It then asks RecipeTakeover for the label and the offsets. The
 * last search result is kept in static weak references under the class lock, so later frames of
 * the same screen skip the reflection. The label is flattened to one line and shortened with an
 * ellipsis to fit the room left on screen.
 */
package icu.kudikan.parallelapi.client;

import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "parallelapi", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ConfiguredTakeoverOverlay {
    /**
     * No-argument methods tried on each search node, in this order. A result that is not a
     * BlockEntity is still queued, so a returned holder object can be searched in turn.
     */
    private static final String[] BLOCK_ENTITY_ACCESSORS = {
            "getTileEntity", "getBlockEntity", "getMachine", "getHost", "getTarget"
    };
    /**
     * Widest label in pixels, however wide the screen is.
     */
    private static final int MAX_LABEL_WIDTH = 180;
    /**
     * Most code points read from the label text; longer text is cut and ends with an ellipsis.
     */
    private static final int MAX_LABEL_CODE_POINTS = 256;
    /**
     * Capacity of the search queue. Once 16 distinct objects are queued, later results are dropped
     * and the walk ends after visiting the ones it has.
     */
    private static final int MAX_RESOLUTION_NODES = 16;
    private static WeakReference<AbstractContainerScreen<?>> cachedScreen = new WeakReference<>(null);
    private static WeakReference<BlockEntity> cachedMachine = new WeakReference<>(null);
    /**
     * cachedResolution is false only before the first lookup. cachedMachineFound records a miss,
     * so a screen with no machine is not searched again on every frame.
     */
    private static boolean cachedResolution;
    private static boolean cachedMachineFound;

    private ConfiguredTakeoverOverlay() {
    }

    /**
     * Paints the configured status label after the otherwise unchanged machine screen.
     */
    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        if (!RecipeTakeover.unifiedUiEnabled()
                || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        BlockEntity machine = machineFor(screen);
        if (machine == null) {
            return;
        }

        Component label = RecipeTakeover.uiLabel(machine);
        if (label == null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        int x = screen.getGuiLeft() + RecipeTakeover.uiOffsetX();
        int y = screen.getGuiTop() + RecipeTakeover.uiOffsetY();
        // Room from x to the right edge, less a 4-pixel margin, capped at 180. For example, width
        // 400 and x 300 give min(180, 96) = 96. A negative x counts as 0, and an x past the edge
        // gives 0, which makes singleLine return null.
        int availableWidth = Math.min(MAX_LABEL_WIDTH,
                Math.max(0, screen.width - Math.max(0, x) - 4));
        Component line = singleLine(label, font, availableWidth);
        if (line == null) {
            return;
        }
        // Clip drawing to the screen bounds.
        graphics.enableScissor(0, 0, screen.width, screen.height);
        try {
            graphics.drawString(font, line, x, y, 0x55E0C8, true);
        } finally {
            graphics.disableScissor();
        }
    }

    private static synchronized BlockEntity machineFor(AbstractContainerScreen<?> screen) {
        // A hit needs the very same screen instance. A cached miss returns null at once, while a
        // cached machine that has been collected falls through to a fresh search.
        if (cachedResolution && cachedScreen.get() == screen) {
            if (!cachedMachineFound) {
                return null;
            }
            BlockEntity machine = cachedMachine.get();
            if (machine != null) {
                return machine;
            }
        }
        BlockEntity machine = discoverMachine(screen);
        cachedScreen = new WeakReference<>(screen);
        cachedMachine = new WeakReference<>(machine);
        cachedMachineFound = machine != null;
        cachedResolution = true;
        return machine;
    }

    private static BlockEntity discoverMachine(AbstractContainerScreen<?> screen) {
        Object[] candidates = new Object[MAX_RESOLUTION_NODES];
        // An identity set, so objects that override equals are not merged, and cycles such as a
        // menu pointing back to its screen are queued only once.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        int size = 0;
        size = enqueue(screen, candidates, size, visited);
        size = enqueue(screen.getMenu(), candidates, size, visited);
        // Bounded breadth-first walk over the screen, its menu and the objects their accessors return.
        for (int index = 0; index < size; index++) {
            Object candidate = candidates[index];

            // Checked in this order: the node itself, then its fields, then its accessors, so a
            // field wins over an accessor result.
            if (candidate instanceof BlockEntity machine) {
                return machine;
            }

            // Scans non-static fields of the class and its superclasses and returns the first
            // non-null value whose field type is a BlockEntity subtype.
            BlockEntity fieldMachine = blockEntityField(candidate);
            if (fieldMachine != null) {
                return fieldMachine;
            }

            for (String accessorName : BLOCK_ENTITY_ACCESSORS) {
                Object value = invokeAccessor(candidate, accessorName);
                if (value instanceof BlockEntity machine) {
                    return machine;
                }
                // enqueue drops null results, already-seen objects, and anything past the queue's
                // capacity.
                size = enqueue(value, candidates, size, visited);
            }
        }
        return null;
    }

    private static int enqueue(Object value, Object[] candidates, int size, Set<Object> visited) {
        // When the queue is full the visited set is not touched, because the && stops before
        // visited.add.
        if (value != null && size < candidates.length && visited.add(value)) {
            candidates[size++] = value;
        }
        return size;
    }

    private static BlockEntity blockEntityField(Object candidate) {
        for (Class<?> type = candidate.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !BlockEntity.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    // canAccess is tried first, so accessibility is changed only when needed.
                    // trySetAccessible returns false rather than throwing when module rules deny
                    // access.
                    if (field.canAccess(candidate) || field.trySetAccessible()) {
                        Object value = field.get(candidate);
                        if (value instanceof BlockEntity machine) {
                            return machine;
                        }
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                    // Inaccessible or failing fields are skipped.
                }
            }
        }
        return null;
    }

    private static Object invokeAccessor(Object candidate, String name) {
        Method accessor = findAccessor(candidate.getClass(), name);
        // A static method does not describe the candidate instance, so it is ignored.
        if (accessor == null || Modifier.isStatic(accessor.getModifiers())) {
            return null;
        }
        try {
            // Inaccessible accessors are skipped rather than forced open.
            if (accessor.canAccess(candidate) || accessor.trySetAccessible()) {
                return accessor.invoke(candidate);
            }
        } catch (InvocationTargetException failure) {
            // Errors thrown inside the accessor are rethrown. Any other exception it throws just
            // means no value.
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Failing accessors are treated as absent.
        }
        return null;
    }

    private static Method findAccessor(Class<?> type, String name) {
        try {
            // getMethod finds public methods, including inherited ones. The fallback walks
            // declared methods up the superclass chain, which also finds non-public ones, but it
            // does not look at interfaces.
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    return current.getDeclaredMethod(name);
                } catch (NoSuchMethodException ignored2) {
                } catch (RuntimeException ignored2) {
                    // A hostile/opaque member cannot crash the display path.
                    return null;
                }
            }
        } catch (RuntimeException ignored) {
            // Module access or linkage failure is not actionable during render.
            return null;
        }
        return null;
    }

    private static Component singleLine(Component label, Font font, int maxWidth) {
        // getString flattens the component's styled parts into plain text.
        String originalText = label.getString();
        StringBuilder normalized = new StringBuilder(Math.min(originalText.length(),
                MAX_LABEL_CODE_POINTS));
        int codePointCount = 0;
        boolean textTruncated = false;
        // The offset advances by code point, so surrogate pairs are never split.
        for (int offset = 0; offset < originalText.length();) {
            // Checked before reading, so text of exactly 256 code points is not marked truncated,
            // but a 257th code point sets the flag.
            if (codePointCount == MAX_LABEL_CODE_POINTS) {
                textTruncated = true;
                break;
            }
            int codePoint = originalText.codePointAt(offset);
            offset += Character.charCount(codePoint);
            codePointCount++;
            // Control characters and line/paragraph separators become spaces to keep the label on one line.
            if (Character.isISOControl(codePoint)
                    || codePoint == '\u2028' || codePoint == '\u2029') {
                normalized.append(' ');
            } else {
                normalized.appendCodePoint(codePoint);
            }
        }
        String text = normalized.toString();
        if (text.isBlank() || maxWidth <= 0) {
            return null;
        }
        // The original component, styling included, is kept only when nothing was replaced or cut
        // and it fits.
        if (!textTruncated && text.equals(originalText) && font.width(label) <= maxWidth) {
            return label;
        }
        if (!textTruncated && font.width(text) <= maxWidth) {
            // The plain literal drops the label's styling.
            return Component.literal(text);
        }

        int ellipsisWidth = font.width("\u2026");
        // Leaves room for the ellipsis. With maxWidth 96 and an ellipsis 8 wide, the prefix may
        // take 88 pixels. If the ellipsis alone is wider than maxWidth, a non-empty prefix is
        // returned without it.
        int prefixWidth = Math.max(0, maxWidth - ellipsisWidth);
        String prefix = font.plainSubstrByWidth(text, prefixWidth);
        if (textTruncated || prefix.length() < text.length()) {
            if (ellipsisWidth <= maxWidth) {
                prefix += "\u2026";
            } else if (prefix.isEmpty()) {
                return null;
            }
        }
        return prefix.isEmpty() ? null : Component.literal(prefix);
    }
}
