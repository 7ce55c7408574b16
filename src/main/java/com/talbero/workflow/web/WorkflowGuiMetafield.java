package com.talbero.workflow.web;

import com.talbero.framework.metafields.MetafieldId;

/**
 * Field ids of the workflow screens' form widgets; each id is the Hibernate property name of the
 * field shown.
 */
public final class WorkflowGuiMetafield {

    private WorkflowGuiMetafield() {
    }

    /** Content of a resource (bytes). */
    public static final MetafieldId RES_CONTENT = MetafieldId.valueOf("resContent");
    /** Primary key of a resource. */
    public static final MetafieldId RES_GKEY = MetafieldId.valueOf("resGkey");
    /** Name of a resource. */
    public static final MetafieldId RES_NAME = MetafieldId.valueOf("resName");
    /** Whether a resource is provided by the system. */
    public static final MetafieldId RES_SYSTEM_PROVIDED = MetafieldId.valueOf("resSystemProvided");
    /** Type of a resource (a drools resource type path). */
    public static final MetafieldId RES_TYPE = MetafieldId.valueOf("resType");
    /** Scope node key of a resource group. */
    public static final MetafieldId RESGRP_SCOPE_GKEY = MetafieldId.valueOf("resgrpScopeGkey");
    /** Scope level of a resource group. */
    public static final MetafieldId RESGRP_SCOPE_LEVEL = MetafieldId.valueOf("resgrpScopeLevel");
}
