package com.talbero.workflow;

import com.talbero.framework.metafields.MetafieldId;

/**
 * Ids of computed workflow fields that no entity property holds.
 */
public final class WorkflowBizMetafield {

    private WorkflowBizMetafield() {
    }

    /** Name of an active event node of a workflow process. */
    public static final MetafieldId ACTIVE_EVENT = MetafieldId.valueOf("activeEvent");
}
