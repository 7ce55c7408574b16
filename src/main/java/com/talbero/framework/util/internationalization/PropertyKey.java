package com.talbero.framework.util.internationalization;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Key of a localizable message; one canonical instance per key string.
 */
public final class PropertyKey implements Serializable {

    private PropertyKey(@NotNull String inKey) {
        _key = inKey;
    }

    /**
     * @param inKey the message key
     * @return the canonical property key for the given key string
     */
    @NotNull
    public static PropertyKey valueOf(@NotNull String inKey) {
        return KEYS.computeIfAbsent(inKey, PropertyKey::new);
    }

    /**
     * @return the message key
     */
    @NotNull
    public String getKey() {
        return _key;
    }

    @Override
    public boolean equals(Object inOther) {
        return inOther instanceof PropertyKey && _key.equals(((PropertyKey) inOther)._key);
    }

    @Override
    public int hashCode() {
        return _key.hashCode();
    }

    @Override
    public String toString() {
        return _key;
    }

    private final String _key;
    private static final Map<String, PropertyKey> KEYS = new ConcurrentHashMap<>();
}
