package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The field values a form or a caller changes on an entity.
 */
public class FieldChanges implements Serializable {

    /**
     * Sets the new value of a field.
     */
    public void setFieldChange(@NotNull MetafieldId inField, @Nullable Object inNewValue) {
        _changes.put(inField, new FieldChange(inField, inNewValue));
    }

    /**
     * @return the change of the field, null if the field is not changed
     */
    @Nullable
    public FieldChange getFieldChange(@NotNull MetafieldId inField) {
        return _changes.get(inField);
    }

    /**
     * @return all changes, in the order they were set
     */
    @NotNull
    public Collection<FieldChange> getFieldChanges() {
        return new ArrayList<>(_changes.values());
    }

    private final Map<MetafieldId, FieldChange> _changes = new LinkedHashMap<>();

    /**
     * One changed field.
     */
    public static class FieldChange implements Serializable {

        FieldChange(@NotNull MetafieldId inField, @Nullable Object inNewValue) {
            _field = inField;
            _newValue = inNewValue;
        }

        @NotNull
        public MetafieldId getMetafieldId() {
            return _field;
        }

        @Nullable
        public Object getNewValue() {
            return _newValue;
        }

        private final MetafieldId _field;
        private final Object _newValue;
    }
}
