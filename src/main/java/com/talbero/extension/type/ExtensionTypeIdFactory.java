package com.talbero.extension.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Creates extension type ids; one canonical instance per id.
 */
public final class ExtensionTypeIdFactory {

    private ExtensionTypeIdFactory() {
    }

    /**
     * @param inTypeId the extension type id
     * @return the canonical extension type id for the string
     */
    @NotNull
    public static IExtensionTypeId valueOf(@NotNull String inTypeId) {
        return TYPE_IDS.computeIfAbsent(inTypeId, ExtensionTypeId::new);
    }

    /**
     * An extension type identified by its id.
     */
    private static final class ExtensionTypeId implements IExtensionTypeId {

        private ExtensionTypeId(@NotNull String inTypeId) {
            _typeId = inTypeId;
        }

        @NotNull
        @Override
        public String getTypeId() {
            return _typeId;
        }

        private final String _typeId;
    }

    private static final Map<String, IExtensionTypeId> TYPE_IDS = new ConcurrentHashMap<>();
}
