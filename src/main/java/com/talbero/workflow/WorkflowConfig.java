/*
 * Holds one static boolean configuration setting in the WORKFLOW group, read by name from
 * elsewhere; the private constructor keeps the class from being instantiated.
 */
package com.talbero.workflow;

import com.talbero.framework.configuration.BooleanConfig;

public class WorkflowConfig {

    private WorkflowConfig(){}

    public static final BooleanConfig WORKFLOW_SEND_EVENT_RETRY_FOR_DEADLOCKED_OR_STALE_WORKFLOW_PROCESS = new BooleanConfig
            ("WORKFLOW"
                    , "WORKFLOW", "WORKFLOW_SEND_EVENT_RETRY_FOR_DEADLOCKED_OR_STALE_WORKFLOW_PROCESS", "001", true, 5, 1,
                    null, "3.02", null, null, null);
 }
