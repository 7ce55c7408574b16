/*
 * Declares the workflow license feature id, obtained once from the feature id factory by its key.
 */
package com.talbero.workflow.security;

import com.talbero.security.license.feature.FeatureIdFactory;
import com.talbero.security.license.feature.IFeatureId;

public class WorkflowFeatures {

    public static final IFeatureId WORKFLOW = FeatureIdFactory.valueOf("WORKFLOW");

}
