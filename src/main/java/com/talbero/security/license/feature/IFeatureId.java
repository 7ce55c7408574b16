package com.talbero.security.license.feature;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a licensed feature.
 */
public interface IFeatureId {

    /**
     * @param inUserContext the user context asking
     * @return whether the feature is licensed
     */
    boolean isEnabled(@NotNull UserContext inUserContext);
}
