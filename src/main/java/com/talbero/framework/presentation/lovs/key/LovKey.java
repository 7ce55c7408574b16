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

    /**
     * @param inFilter the text narrowing the list, null for none
     * @return the key of the same list with that filter
     */
    @NotNull
    LovKey withFilter(@Nullable String inFilter);
}
