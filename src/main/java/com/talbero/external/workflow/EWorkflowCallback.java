package com.talbero.external.workflow;

import com.talbero.workflow.business.api.IWorkflowTaskHandler;

/**
 * Object handlers should implement this interface instead of IWorkflowTaskHandler.
 */
public interface EWorkflowCallback extends IWorkflowTaskHandler {
}
