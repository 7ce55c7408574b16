/*
 * Stand-in for the server's licence manager, which this module does not have. No licence key
 * exists, so it always refuses: every feature is unavailable at every scope. Nothing configures
 * it and nothing can make it answer true.
 */
package com.talbero.security.license;

import com.talbero.security.license.feature.IFeatureId;

import org.jetbrains.annotations.NotNull;

/**
 * Licence manager that refuses every feature (no licence key exists).
 */
public final class StandInLicenseManager implements ILicenseManager {

    /**
     * @param inFeatureId the feature
     * @return always false
     */
    @Override
    public boolean isFeatureAvailableAtAnyScope(@NotNull IFeatureId inFeatureId) {
        return false;
    }
}
