/*
 * The AE classes and method handles are looked up lazily on the first call, using the first
 * screen's class loader, and that result, including null when the classes are absent, is cached
 * for every later call. Each call then checks three things in order: the screen is a container
 * screen, its menu is an upgradeable menu, and the menu's host is a block entity of one of the
 * listed classes. Any failure other than an Error is logged once and yields null.
 */
package icu.kudikan.parallelapi.ae2;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves an ExtendedAE machine screen to its block entity through the
 * menu's upgradeable host, accepting only the supported machine classes.
 */
public final class ExtendedAeParallelismDisplay {
    private static final Logger LOGGER = LoggerFactory.getLogger("Parallel API");
    /**
     * Matching is on exact class names, so subclasses of these machines are not accepted.
     */
    private static final Set<String> SUPPORTED_MACHINES = Set.of(
            "com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler",
            "com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter",
            "com.glodblock.github.extendedae.common.tileentities.TileExInscriber");

    /**
     * Only the first failure is logged, which stops repeated screen renders from flooding the log.
     */
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();
    /**
     * Both fields are volatile so the double-checked lazy lookup below publishes its result to
     * other threads.
     */
    private static volatile ScreenAccess access;
    private static volatile boolean resolutionAttempted;

    private ExtendedAeParallelismDisplay() {
    }

    /** Returns the supported block entity behind the screen, or null for anything else; only Errors propagate. */
    public static BlockEntity machineFromScreen(Object screen) {
        if (screen == null) return null;
        try {
            ScreenAccess resolved = access;
            if (!resolutionAttempted) {
                synchronized (ExtendedAeParallelismDisplay.class) {
                    resolved = access;
                    if (!resolutionAttempted) {
                        // The flag is set before resolve runs, so if resolve throws, later calls
                        // do not try again and simply see a null access.
                        resolutionAttempted = true;
                        // Classes are looked up through this screen's loader, and every later
                        // screen relies on that one lookup.
                        resolved = resolve(screen.getClass().getClassLoader());
                        access = resolved;
                    }
                }
            }
            // Null here means the AE classes were not found or the first lookup failed.
            if (resolved == null || !resolved.screenType().isInstance(screen)) return null;
            Object menu = resolved.getMenu().invoke(screen);
            if (menu == null || !resolved.upgradeableMenuType().isInstance(menu)) return null;
            Object host = resolved.getHost().invoke(menu);
            if (!(host instanceof BlockEntity blockEntity)
                    || !SUPPORTED_MACHINES.contains(host.getClass().getName())) return null;
            return blockEntity;
        } catch (Throwable failure) {
            rethrowIfError(failure);
            reportFailure(failure);
            return null;
        }
    }

    /**
     * Only a missing screen or menu class gives null; a missing method or a missing
     * IUpgradeableObject class throws to the caller, which logs it.
     */
    private static ScreenAccess resolve(ClassLoader loader) throws Throwable {
        final Class<?> screenType;
        final Class<?> menuType;
        try {
            screenType = Class.forName("net.minecraft.client.gui.screens.inventory.AbstractContainerScreen", false, loader);
            menuType = Class.forName("appeng.menu.implementations.UpgradeableMenu", false, loader);
        } catch (ClassNotFoundException absent) {
            return null;
        }
        // publicLookup needs a public getMenu whose declared return type is exactly
        // AbstractContainerMenu.
        MethodHandle getMenu = MethodHandles.publicLookup().findVirtual(screenType, "getMenu",
                MethodType.methodType(AbstractContainerMenu.class));
        Class<?> upgradeableType = Class.forName("appeng.api.upgrades.IUpgradeableObject", false, loader);
        MethodHandle getHost = MethodHandles.publicLookup().findVirtual(menuType, "getHost",
                MethodType.methodType(upgradeableType));
        return new ScreenAccess(screenType, menuType, getMenu, getHost);
    }

    private static void rethrowIfError(Throwable failure) {
        // Errors such as OutOfMemoryError propagate; every other Throwable is only reported.
        if (failure instanceof Error error) throw error;
    }

    private static void reportFailure(Throwable failure) {
        if (REPORTED_FAILURE.compareAndSet(false, true)) {
            LOGGER.error("ExtendedAE parallel display bridge could not resolve its optional screen access; hiding the label.", failure);
        }
    }

    private record ScreenAccess(Class<?> screenType, Class<?> upgradeableMenuType,
                                MethodHandle getMenu, MethodHandle getHost) {
    }
}
