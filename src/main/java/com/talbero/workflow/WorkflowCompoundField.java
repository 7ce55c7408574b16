package com.talbero.workflow;

import com.talbero.framework.metafields.MetafieldId;

/**
 * Field ids that follow a path through several workflow entities.
 */
public final class WorkflowCompoundField {

    private WorkflowCompoundField() {
    }

    /** Resource group of the compiled resource a workflow process instance runs on. */
    public static final MetafieldId WPI_RESOURCE_GROUP = MetafieldId.valueOf("wpiCompiledResource.crResourceGroup");
}
