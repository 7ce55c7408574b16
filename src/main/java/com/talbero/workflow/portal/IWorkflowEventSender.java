package com.talbero.workflow.portal;

/**
 * Sends one event to a workflow process.
 */
public interface IWorkflowEventSender {
}
