package com.talbero.workflow;

import com.talbero.framework.metafields.MetafieldId;

/**
 * Field ids of the workflow entities; each id is the Hibernate property name of the field.
 */
public final class WorkflowField {

    private WorkflowField() {
    }

    /** Resource group of a compiled resource. */
    public static final MetafieldId CR_RESOURCE_GROUP = MetafieldId.valueOf("crResourceGroup");
    /** Version number of a compiled resource. */
    public static final MetafieldId CR_VERSION_NUMBER = MetafieldId.valueOf("crVersionNumber");

    /** Name of a resource. */
    public static final MetafieldId RES_NAME = MetafieldId.valueOf("resName");
    /** Whether a resource is provided by the system. */
    public static final MetafieldId RES_SYSTEM_PROVIDED = MetafieldId.valueOf("resSystemProvided");

    /** Name of a resource group. */
    public static final MetafieldId RESGRP_NAME = MetafieldId.valueOf("resgrpName");
    /** Resources of a resource group. */
    public static final MetafieldId RESGRP_RESOURCES_TO_GROUPS = MetafieldId.valueOf("resgrpResourcesToGroups");
    /** Scope node key of a resource group. */
    public static final MetafieldId RESGRP_SCOPE_GKEY = MetafieldId.valueOf("resgrpScopeGkey");
    /** Scope level of a resource group. */
    public static final MetafieldId RESGRP_SCOPE_LEVEL = MetafieldId.valueOf("resgrpScopeLevel");
    /** Whether a resource group is provided by the system. */
    public static final MetafieldId RESGRP_SYSTEM_PROVIDED = MetafieldId.valueOf("resgrpSystemProvided");

    /** Gkey of the business entity a workflow process instance runs for. */
    public static final MetafieldId WPI_ENTITY_GKEY = MetafieldId.valueOf("wpiEntityGkey");
    /** Type of the business entity a workflow process instance runs for. */
    public static final MetafieldId WPI_ENTITY_TYPE = MetafieldId.valueOf("wpiEntityType");
    /** Primary key of a workflow process instance. */
    public static final MetafieldId WPI_GKEY = MetafieldId.valueOf("wpiGkey");
    /** jBPM process instance id of a workflow process instance. */
    public static final MetafieldId WPI_PROCESS_ID = MetafieldId.valueOf("wpiProcessId");
    /** Process name of a workflow process instance. */
    public static final MetafieldId WPI_PROCESS_NAME = MetafieldId.valueOf("wpiProcessName");
}
