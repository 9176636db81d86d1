/*
 * Looks up Mekanism's tile GUI class and its getTileEntity method once, using the class loader of
 * the first GUI passed in, then uses that handle to fetch the machine behind a GUI. A missing
 * class is cached as null, so later calls return null at once. Any other failure during lookup or
 * invocation is logged once and turns into null, while Errors are rethrown.
 */
package icu.kudikan.parallelapi;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves Mekanism's {@code GuiMekanismTile} reflectively, so the GUI class is only needed
 * when it is present.
 */
final class OptionalMekanismGuiAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger("Parallel API");
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();
    /**
     * access is written before resolutionAttempted is set and both are volatile, so a thread that
     * sees the flag set also sees the stored result.
     */
    private static volatile Access access;
    private static volatile boolean resolutionAttempted;

    private OptionalMekanismGuiAccess() {}

    static BlockEntity machineFromGui(Object gui) {
        try {
            if (gui == null) return null;
            Access resolved = access;
            if (!resolutionAttempted) {
                synchronized (OptionalMekanismGuiAccess.class) {
                    if (!resolutionAttempted) {
                        // If resolve throws, the flag stays false and the lookup is tried again on
                        // the next call, though the log entry still appears only once.
                        resolved = resolve(gui.getClass().getClassLoader());
                        access = resolved;
                        resolutionAttempted = true;
                    } else {
                        resolved = access;
                    }
                }
            }
            // Objects that are not instances of the resolved GUI type, and tiles that are not a
            // BlockEntity, yield null.
            if (resolved == null || !resolved.guiType().isInstance(gui)) return null;
            Object machine = resolved.getTile().invoke(gui);
            return machine instanceof BlockEntity blockEntity ? blockEntity : null;
        } catch (Throwable failure) {
            if (failure instanceof Error error) throw error;
            if (REPORTED_FAILURE.compareAndSet(false, true)) {
                LOGGER.error("Could not resolve Mekanism's optional GUI tile accessor; hiding parallel labels.", failure);
            }
            return null;
        }
    }

    private static Access resolve(ClassLoader loader) throws Throwable {
        Class<?> guiType;
        try {
            guiType = Class.forName("mekanism.client.gui.GuiMekanismTile", false, loader);
        } catch (ClassNotFoundException absent) {
            return null;
        }
        // publicLookup only grants access to public members of public classes, and any access
        // failure is handled by the caller's catch.
        MethodHandle getTile = MethodHandles.publicLookup().unreflect(guiType.getMethod("getTileEntity"));
        return new Access(guiType, getTile);
    }

    private record Access(Class<?> guiType, MethodHandle getTile) {}
}
