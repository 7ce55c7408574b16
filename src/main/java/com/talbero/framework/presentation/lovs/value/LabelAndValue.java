package com.talbero.framework.presentation.lovs.value;

import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.util.internationalization.PropertyKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry with a label and a value; the label is a message key or a text shown as it is.
 */
public class LabelAndValue implements LovValue {

    /**
     * @param inLabel key of the label
     * @param inValue the value stored
     */
    public LabelAndValue(@NotNull PropertyKey inLabel, @Nullable Object inValue) {
        this(inLabel.getKey(), inLabel, inValue);
    }

    /**
     * @param inLabel the label, shown as it is
     * @param inValue the value stored
     */
    public LabelAndValue(@NotNull String inLabel, @Nullable Object inValue) {
        this(inLabel, null, inValue);
    }

    protected LabelAndValue(@NotNull String inLabel, @Nullable PropertyKey inLabelKey, @Nullable Object inValue) {
        _label = inLabel;
        _labelKey = inLabelKey;
        _value = inValue;
    }

    @Nullable
    @Override
    public Object getValue() {
        return _value;
    }

    @NotNull
    @Override
    public String getLabel() {
        return _label;
    }

    @Nullable
    @Override
    public PropertyKey getLabelKey() {
        return _labelKey;
    }

    private final String _label;
    private final PropertyKey _labelKey;
    private final Object _value;
}
