// Part of the stand-in NeoForge host (standing in for FML's mod loading): finds the mod named in
// META-INF/neoforge.mods.toml, constructs its @Mod class with a real event bus and a ModContainer,
// registers its @EventBusSubscriber classes, loads its configs and posts RegisterCapabilitiesEvent.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class NeoForgeHost {
    /** The stand-in mods that are present beside the mod under test. */
    public static final List<String> PRESENT_MODS =
            List.of("minecraft", "neoforge", "mekanism", "ae2", "extendedae", "fluxnetworks");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static NeoForgeHost started;

    public final String modId;
    public final Object mod;
    public final ModContainer container;
    public final Path runFolder;
    public final List<Class<?>> subscribers = new ArrayList<>();

    private NeoForgeHost(Path runFolder) throws ReflectiveOperationException, IOException, URISyntaxException {
        this.runFolder = runFolder;
        URL toml = ClassLoader.getSystemResource("META-INF/neoforge.mods.toml");
        Config mods;
        try (InputStream in = toml.openStream()) {
            mods = new TomlParser().parse(in);
        }
        List<Config> entries = mods.get("mods");
        // Only the first [[mods]] entry is taken as the mod, unlike NeoForge's loader, which loads
        // every mod declared in a neoforge.mods.toml.
        modId = entries.getFirst().get("modId");
        List<String> loaded = new ArrayList<>(PRESENT_MODS);
        loaded.add(modId);
        ModList.setLoadedMods(loaded);

        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                scan(Files.readAllBytes(file), modClasses, subscriberClasses);
            }
        }
        container = new ModContainer(modId);
        Class<?> modClass = null;
        for (String name : modClasses) {
            Class<?> type = Class.forName(name);
            if (modId.equals(type.getAnnotation(Mod.class).value())) modClass = type;
        }
        if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class under " + root);
        // Only a public constructor taking exactly (IEventBus, ModContainer) is accepted, unlike
        // NeoForge's loader, which also constructs @Mod classes whose constructors take other
        // combinations of the mod bus, the container and the Dist.
        mod = modClass.getConstructor(net.neoforged.bus.api.IEventBus.class, ModContainer.class)
                .newInstance(container.getEventBus(), container);
        for (String name : subscriberClasses) {
            Class<?> type = Class.forName(name);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
            // Subscribers are registered as on a physical client, so a class limited to
            // Dist.DEDICATED_SERVER is never registered here, just as NeoForge would skip it on a
            // client.
            if (!List.of(subscriber.value()).contains(Dist.CLIENT)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
            subscribers.add(type);
        }
        Files.createDirectories(runFolder);
        ConfigTracker.loadConfigs(container.getConfigs(), runFolder, container.getEventBus());
        // The present mods' content is registered before capabilities, as NeoForge freezes registries first.
        Objects.requireNonNull(MekanismWorld.CHAMBER_TYPE);
        container.getEventBus().post(new RegisterCapabilitiesEvent());
    }

    /** Loads the mod once per JVM (tests share it); configs are read from {@code runFolder}. */
    public static synchronized NeoForgeHost start(Path runFolder) {
        if (started == null) {
            try {
                started = new NeoForgeHost(runFolder);
            } catch (ReflectiveOperationException | URISyntaxException exception) {
                throw new IllegalStateException("Cannot load the mod", exception);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return started;
    }

    public static NeoForgeHost start() {
        return start(Path.of("run"));
    }

    public ModConfig config(String fileName) {
        return container.getConfigs().stream().filter(config -> config.getFileName().equals(fileName))
                .findFirst().orElseThrow();
    }

    /** Writes the given TOML text into a config's file and loads it again (posting Reloading). */
    public boolean reload(String fileName, String toml) {
        try {
            Files.writeString(runFolder.resolve(fileName), toml);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return ConfigTracker.loadConfig(config(fileName), runFolder, container.getEventBus());
    }

    private static void scan(byte[] bytes, List<String> modClasses, List<String> subscriberClasses) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            private String name;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                this.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) modClasses.add(name);
                if (SUBSCRIBER.equals(descriptor)) subscriberClasses.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE);
    }
}
