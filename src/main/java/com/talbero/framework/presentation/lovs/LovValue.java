package com.talbero.framework.presentation.lovs;

import com.talbero.framework.util.internationalization.PropertyKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One entry of a list of values: the value stored and the label shown.
 */
public interface LovValue {

    /**
     * @return the value stored when the entry is picked
     */
    @Nullable
    Object getValue();

    /**
     * @return the label's text, or its message key when {@link #getLabelKey()} is not null
     */
    @NotNull
    String getLabel();

    /**
     * @return the message key the client translates into the label, null for a label shown as it is
     */
    @Nullable
    PropertyKey getLabelKey();
}
