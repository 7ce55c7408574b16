package com.talbero.framework.presentation.lovs;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of values a widget offers.
 */
public interface Lov {

    /**
     * @return the entries, in the order shown
     */
    @NotNull
    List<LovValue> getLovValues();
}
