// Stand-in for Minecraft's net.minecraft.locale.Language: the en_us translations, read from every
// assets/<namespace>/lang/en_us.json found on the class path, and "%s" / "%1$s" / "%%" formatting.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

/**
 * Vanilla reads only the minecraft namespace's en_us file through Gson. This class instead reads
 * every namespace's en_us file found on the class path, and when a key is missing it looks up more
 * namespaces on demand.
 */
public final class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> entries = new HashMap<>();
    private final Set<String> loadedFiles = new HashSet<>();
    private final Set<String> probedNamespaces = new HashSet<>();

    private Language() {
        scanClassPath();
    }

    /**
     * The instance is built lazily on the first call; vanilla instead sets its instance through
     * inject.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language();
                current = instance;
            }
        }
        return current;
    }

    public synchronized boolean has(String key) {
        if (!entries.containsKey(key)) probeNamespacesOf(key);
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public synchronized String getOrDefault(String key, String fallback) {
        return has(key) ? entries.get(key) : fallback;
    }

    /** The translation of {@code key} (or the key itself) with its arguments put in; Components count as their text. */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        var out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argument(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int end = i + 1;
                while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
                if (end + 1 < pattern.length() && pattern.charAt(end) == '$' && pattern.charAt(end + 1) == 's') {
                    out.append(argument(args, Integer.parseInt(pattern.substring(i + 1, end)) - 1));
                    i = end + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String argument(Object[] args, int index) {
        if (args == null || index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Language.class.getClassLoader();
    }

    private void scanClassPath() {
        try {
            Enumeration<URL> roots = loader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    scanDirectory(Path.of(root.toURI()).getParent());
                } else if ("jar".equals(root.getProtocol()) && root.openConnection() instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    scanJar(new File(jar.getJarFileURL().toURI()));
                }
            }
        } catch (Exception e) {
            // fall through to the class path property and per-namespace probes
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File file = new File(entry);
            if (file.isDirectory()) scanDirectory(file.toPath());
            else if (file.isFile() && entry.endsWith(".jar")) scanJar(file);
        }
    }

    private void scanDirectory(Path root) {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (var namespaces = Files.list(assets)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                Path lang = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(lang)) load(lang.toUri().toString(), Files.readString(lang, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // unreadable folder: nothing to load
        }
    }

    private void scanJar(File file) {
        try (var jar = new JarFile(file)) {
            for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                if (LANG_ENTRY.matcher(entry.getName()).matches()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        load(file.toURI() + "!/" + entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException ignored) {
            // not a readable jar
        }
    }

    /** Keys are namespaced by convention ("item.mekanism.x", "parallelapi.gui.y"), so each segment is tried as a namespace. */
    private void probeNamespacesOf(String key) {
        for (String segment : new LinkedHashSet<>(java.util.List.of(key.split("\\.")))) {
            if (segment.isEmpty() || !probedNamespaces.add(segment) || !segment.matches("[a-z0-9_.-]+")) continue;
            try {
                Enumeration<URL> files = loader().getResources("assets/" + segment + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    URL url = files.nextElement();
                    if (loadedFiles.contains(url.toString())) continue;
                    try (InputStream in = url.openStream()) {
                        load(url.toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException ignored) {
                // no such namespace
            }
        }
    }

    private void load(String source, String json) {
        if (!loadedFiles.add(source)) return;
        try {
            // Values are kept as written, while vanilla rewrites numeric placeholders such as %d
            // or %1$d into %s forms when loading.
            new JsonReader(json).readObject(entries);
        } catch (RuntimeException e) {
            // A malformed file throws here, while vanilla logs the error and goes on.
            throw new IllegalStateException("Bad language file " + source + ": " + e.getMessage(), e);
        }
    }

    /** A minimal JSON reader for language files: a flat object of strings (other values are skipped). */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
            if (text.startsWith("\uFEFF")) pos = 1;
        }

        void readObject(Map<String, String> into) {
            expect('{');
            if (peek() == '}') {
                pos++;
                return;
            }
            while (true) {
                String key = readString();
                expect(':');
                if (peek() == '"') into.put(key, readString());
                else skipValue();
                char c = next();
                if (c == '}') return;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        private void skipValue() {
            char c = peek();
            if (c == '"') {
                readString();
            } else if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                pos++;
                if (peek() == close) {
                    pos++;
                    return;
                }
                while (true) {
                    if (close == '}') {
                        readString();
                        expect(':');
                    }
                    skipValue();
                    char d = next();
                    if (d == close) return;
                    if (d != ',') throw error("expected ','");
                }
            } else {
                while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
            }
        }

        private String readString() {
            expect('"');
            var out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> out.append(e);
                }
            }
        }

        private char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            if (pos >= text.length()) throw error("unexpected end");
            return text.charAt(pos);
        }

        private char next() {
            char c = peek();
            pos++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos);
        }
    }
}
