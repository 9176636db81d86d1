// Part of the stand-in NeoForge host (standing in for FML's mod loading with its Mixin service): the JVM's system
// class loader (-Djava.system.class.loader=host.MixinClassLoader). It defines the classes that live in class-path
// directories (the mod, the stand-ins, the tests) itself, after running their bytes through the real Mixin
// transformer, and leaves everything in jars (JDK, Mixin, ASM, JUnit, the event bus, NightConfig...) to its parent.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class MixinClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    /** Classes that must stay with the parent: Mixin (loaded by the parent) has to see the same service classes. */
    private static final List<String> PARENT_HOST = List.of("host.MixinClassLoader", "host.HostMixinService", "host.HostGlobalProperties");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private static volatile MixinClassLoader instance;
    private static final Object BOOT_LOCK = new Object();
    private static volatile boolean booted;
    private static volatile Thread bootThread;
    private static volatile Throwable bootError;
    private static final List<String> CONFIGS = new ArrayList<>();
    private static final Map<String, List<String>> APPLIED = new ConcurrentHashMap<>();
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public MixinClassLoader(ClassLoader parent) {
        super("parallelapi-host", parent);
        instance = this;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = ownClass(name) ? getParent().getResource(path(name)) : null;
                // Only classes in class-path directories are transformed; classes in jars go to
                // the parent untouched, whereas FML also applies mixins to classes from jars.
                if (url != null && "file".equals(url.getProtocol())) {
                    c = define(name, read(url), url);
                } else {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException missing) {
                        c = findClass(name);
                    }
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Classes with no bytes on the class path: the synthetic ones Mixin makes, e.g. {@code Target$Support$<hex>}. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        IMixinTransformer transformer = boot();
        byte[] bytes = transformer == null ? null : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    private Class<?> define(String name, byte[] bytes, URL url) {
        IMixinTransformer transformer = boot();
        if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length, domain(name, url));
    }

    private ProtectionDomain domain(String name, URL url) {
        String s = url.toString();
        String root = s.substring(0, s.length() - path(name).length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (Certificate[]) null), null, this, null);
            } catch (IOException e) {
                return null;
            }
        });
    }

    private static boolean ownClass(String name) {
        if (name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("sun.")) return false;
        for (String host : PARENT_HOST) if (name.equals(host) || name.startsWith(host + "$")) return false;
        return true;
    }

    private static String path(String name) { return name.replace('.', '/') + ".class"; }

    private static byte[] read(URL url) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(url.toString(), e);
        }
    }

    /** Boots Mixin once, on the first class this loader defines; while booting, classes pass untransformed. */
    private static IMixinTransformer boot() {
        if (!booted && bootThread == Thread.currentThread()) return null;
        if (!booted) synchronized (BOOT_LOCK) {
            if (!booted) doBoot();
        }
        if (bootError != null) throw new IllegalStateException("The host could not boot Mixin", bootError);
        return HostMixinService.transformer;
    }

    private static void doBoot() {
        bootThread = Thread.currentThread();
        try {
            List<String> configs = mixinConfigs();
            MixinBootstrap.init();
            // Always the client side here; FML sets the side from the distribution that is
            // running.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            MixinExtrasBootstrap.init();
            if (HostMixinService.transformer == null) throw new IllegalStateException("Mixin offered no transformer");
            ((Extensions) HostMixinService.transformer.getExtensions()).add(new AppliedRecorder());
            for (String config : configs) Mixins.addConfiguration(config);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            CONFIGS.addAll(configs);
        } catch (Throwable e) {
            bootError = e instanceof InvocationTargetException ite ? ite.getCause() : e;
        } finally {
            booted = true;
            bootThread = null;
        }
    }

    /** A Mixin extension that notes, after each target class is done, which mixins were applied to it. */
    private static final class AppliedRecorder implements IExtension {
        private final Field mixins;

        AppliedRecorder() throws ReflectiveOperationException {
            mixins = Class.forName("org.spongepowered.asm.mixin.transformer.TargetClassContext").getDeclaredField("mixins");
            mixins.setAccessible(true);
        }

        @Override public boolean checkActive(MixinEnvironment environment) { return true; }
        @Override public void preApply(ITargetClassContext context) { }
        @Override public void export(MixinEnvironment env, String name, boolean force, ClassNode node) { }

        @Override public void postApply(ITargetClassContext context) {
            try {
                Collection<?> applied = (Collection<?>) mixins.get(context);
                APPLIED.put(context.getClassInfo().getName().replace('/', '.'),
                        applied.stream().map(m -> ((IMixinInfo) m).getClassName()).sorted().toList());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The {@code [[mixins]] config = "..."} entries of every neoforge.mods.toml on the class path. */
    private static List<String> mixinConfigs() throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        ClassLoader parent = MixinClassLoader.class.getClassLoader();
        for (URL url : Collections.list(parent.getResources(MODS_TOML))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mixins = new TomlParser().parse(reader).get("mixins");
                if (mixins != null) for (Config entry : mixins) configs.add(entry.get("config"));
            }
        }
        return new ArrayList<>(configs);
    }

    /** The system class loader when it is this host loader, else the context loader. */
    static ClassLoader current() {
        return instance != null ? instance : Thread.currentThread().getContextClassLoader();
    }

    static boolean isLoaded(String name) {
        MixinClassLoader loader = instance;
        return loader != null && loader.findLoadedClass(name.replace('/', '.')) != null;
    }

    /** The mixin configs read from neoforge.mods.toml and handed to Mixin (empty until Mixin has booted). */
    public static List<String> mixinConfigNames() { return List.copyOf(CONFIGS); }

    /** Target class name to the mixins that were applied to it, for every class defined so far. */
    public static Map<String, List<String>> appliedMixins() { return Collections.unmodifiableMap(new TreeMap<>(APPLIED)); }

    /** How many distinct mixins have been applied so far (to any number of classes). */
    public static int appliedMixinCount() {
        return (int) APPLIED.values().stream().flatMap(List::stream).distinct().count();
    }
}
