package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field values of one entity row, or of no entity.
 */
public class ValueObject implements ValueHolder, Serializable {

    /**
     * @param inEntityName the entity the values belong to, may be null
     */
    public ValueObject(@Nullable String inEntityName) {
    }

    @Override
    public Object getFieldValue(@NotNull MetafieldId inField) {
        return _values.get(inField);
    }

    /**
     * Sets a field's value.
     */
    public void setFieldValue(@NotNull MetafieldId inField, @Nullable Object inValue) {
        _values.put(inField, inValue);
    }

    /**
     * @return the field's value as a Long
     */
    @Nullable
    public Long getFieldLong(@NotNull MetafieldId inField) {
        Object value = _values.get(inField);
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * @return the primary key of the row the values were read from, null if there is no such row
     */
    @Nullable
    public Serializable getEntityPrimaryKey() {
        return _primaryKey;
    }

    public void setEntityPrimaryKey(@Nullable Serializable inPrimaryKey) {
        _primaryKey = inPrimaryKey;
    }

    private Serializable _primaryKey;
    private final Map<MetafieldId, Object> _values = new LinkedHashMap<>();
}
