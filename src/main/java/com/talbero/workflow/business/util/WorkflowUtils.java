/*
 * Reports whether the WORKFLOW licensed feature is enabled for a user context, using one feature
 * id resolved when the class loads.
 */
package com.talbero.workflow.business.util;

import com.talbero.framework.portal.UserContext;
import com.talbero.security.license.feature.FeatureIdFactory;
import com.talbero.security.license.feature.IFeatureId;

import org.jetbrains.annotations.NotNull;

 /**
 * Utilities
 */
public final class WorkflowUtils {

    public static boolean isWorkflowLicensed(@NotNull UserContext inUserContext) {
         return WORKFLOW_FEATURE_ID.isEnabled(inUserContext);
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private WorkflowUtils() {
    }

    private static final IFeatureId WORKFLOW_FEATURE_ID = FeatureIdFactory.valueOf("WORKFLOW");
}
