// Stand-in for Minecraft's net.minecraft.resources.Identifier: only what this project uses (see README).
package net.minecraft.resources;

import java.util.Objects;
import java.util.function.UnaryOperator;

/** A namespaced id such as {@code minecraft:oak_log}: a namespace and a path. */
public final class Identifier {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Reads {@code ns:path}, or a bare path in the default namespace; throws when invalid. */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + text);
        return id;
    }

    /** Like {@link #parse} but gives null for text that is not a valid identifier. */
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String ns = colon >= 0 ? text.substring(0, colon) : DEFAULT_NAMESPACE;
        String p = colon >= 0 ? text.substring(colon + 1) : text;
        if (ns.isEmpty()) ns = DEFAULT_NAMESPACE;
        if (!validNamespace(ns) || !validPath(p)) return null;
        return new Identifier(ns, p);
    }

    private static boolean validNamespace(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    /** The same namespace with the path rewritten by {@code change}. */
    public Identifier withPath(UnaryOperator<String> change) {
        return fromNamespaceAndPath(namespace, change.apply(path));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
