package com.talbero.workflow.business.extension.handlers;

import com.talbero.external.workflow.EWorkflowCallback;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Base of workflow task interceptors: code extensions of type WORKFLOW_CODE_EXTENSION whose class
 * extends this one. WorkflowExtensionHandler finds one by its class name, makes an instance with
 * the no-arg constructor and calls {@link #execute(Map)}.
 */
public abstract class AbstractWorkflowCallback implements EWorkflowCallback {

    /**
     * Runs the interceptor on the workflow properties.
     *
     * @param inWorkflowProperties the workflow properties (read-only)
     * @return the result properties; never null
     * @throws Exception any failure; the handler reports it as WORKFLOW_CANNOT_COMPLETE_TASK
     */
    @NotNull
    public abstract Map<String, Object> execute(@NotNull Map<String, Object> inWorkflowProperties) throws Exception;
}
