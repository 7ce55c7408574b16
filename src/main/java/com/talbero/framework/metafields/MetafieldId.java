package com.talbero.framework.metafields;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a field of an entity by its property path (e.g. "resgrpName" or
 * "wpiCompiledResource.crResourceGroup"); one canonical instance per id.
 */
public final class MetafieldId implements Serializable {

    private MetafieldId(@NotNull String inFieldId) {
        _fieldId = inFieldId;
    }

    /**
     * @param inFieldId the property path of the field
     * @return the canonical field id
     */
    @NotNull
    public static MetafieldId valueOf(@NotNull String inFieldId) {
        return IDS.computeIfAbsent(inFieldId, MetafieldId::new);
    }

    /**
     * @return the property path of the field
     */
    @NotNull
    public String getFieldId() {
        return _fieldId;
    }

    @Override
    public boolean equals(Object inOther) {
        return inOther instanceof MetafieldId && _fieldId.equals(((MetafieldId) inOther)._fieldId);
    }

    @Override
    public int hashCode() {
        return _fieldId.hashCode();
    }

    @Override
    public String toString() {
        return _fieldId;
    }

    private final String _fieldId;
    private static final Map<String, MetafieldId> IDS = new ConcurrentHashMap<>();
}
