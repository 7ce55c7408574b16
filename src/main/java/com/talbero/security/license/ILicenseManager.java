package com.talbero.security.license;

import com.talbero.security.license.feature.IFeatureId;

import org.jetbrains.annotations.NotNull;

/**
 * Tells which licensed features are available; the bean "licenseManager".
 */
public interface ILicenseManager {

    /**
     * @param inFeatureId the feature
     * @return whether the feature is licensed at any scope
     */
    boolean isFeatureAvailableAtAnyScope(@NotNull IFeatureId inFeatureId);
}
