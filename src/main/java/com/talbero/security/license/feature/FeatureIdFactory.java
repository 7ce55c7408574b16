package com.talbero.security.license.feature;

import com.talbero.framework.portal.UserContext;
import com.talbero.security.portal.SecurityBeanUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Creates feature ids; one canonical instance per id.
 */
public final class FeatureIdFactory {

    private FeatureIdFactory() {
    }

    /**
     * @param inFeatureId the feature id
     * @return the canonical feature id for the string
     */
    @NotNull
    public static IFeatureId valueOf(@NotNull String inFeatureId) {
        return FEATURE_IDS.computeIfAbsent(inFeatureId, id -> new FeatureId());
    }

    /**
     * A feature, kept under its id; enabled when the licence manager has it at any scope.
     */
    private static final class FeatureId implements IFeatureId {

        @Override
        public boolean isEnabled(@NotNull UserContext inUserContext) {
            return SecurityBeanUtils.getLicenseManager().isFeatureAvailableAtAnyScope(this);
        }
    }

    private static final Map<String, IFeatureId> FEATURE_IDS = new ConcurrentHashMap<>();
}
