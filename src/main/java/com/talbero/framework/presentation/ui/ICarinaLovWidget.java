package com.talbero.framework.presentation.ui;

import com.talbero.framework.presentation.lovs.key.LovKey;

import org.jetbrains.annotations.Nullable;

/**
 * A widget whose value is picked from a list of values.
 */
public interface ICarinaLovWidget extends ICarinaWidget {

    /**
     * @param inLovKey the key of the list to pick from
     */
    void setLovKey(@Nullable LovKey inLovKey);
}
