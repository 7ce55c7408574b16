package com.talbero.framework.presentation.lovs.value;

import com.talbero.framework.util.internationalization.PropertyKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry whose label text is a message key that the client translates.
 */
public class LocalizedLovValue extends LabelAndValue {

    /**
     * @param inLabelKey the label's message key
     * @param inValue    the value stored
     */
    public LocalizedLovValue(@NotNull String inLabelKey, @Nullable String inValue) {
        super(inLabelKey, PropertyKey.valueOf(inLabelKey), inValue);
    }
}
