package com.talbero.framework.presentation.lovs.key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies a list of values; keys are equal when their ids are, whatever their filters.
 */
public interface LovKey {

    /**
     * @return the list's id
     */
    @NotNull
    String getId();

    /**
     * @return the text the user typed to narrow the list, null for the whole list
     */
    @Nullable
    String getFilter();
}
