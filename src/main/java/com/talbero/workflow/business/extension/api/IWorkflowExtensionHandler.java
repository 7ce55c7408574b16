package com.talbero.workflow.business.extension.api;

/**
 * Runs workflow task interceptors (code extensions of type WORKFLOW_CODE_EXTENSION).
 */
public interface IWorkflowExtensionHandler {
}
