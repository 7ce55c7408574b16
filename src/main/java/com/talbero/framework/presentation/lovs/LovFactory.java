package com.talbero.framework.presentation.lovs;

import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.lovs.key.LovKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the lists of values of the keys it serves.
 */
public interface LovFactory {

    /**
     * @param inLovKey         the list's key
     * @param inRequestContext the request asking
     * @return the list, null when this factory does not serve the key
     */
    @Nullable
    Lov fetchLov(@NotNull LovKey inLovKey, @NotNull RequestContext inRequestContext);
}
