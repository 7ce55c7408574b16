package com.talbero.workflow.business.api;

/**
 * Marker of workflow task handlers.
 */
public interface IWorkflowTaskHandler {
}
