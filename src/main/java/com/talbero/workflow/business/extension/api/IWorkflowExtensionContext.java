package com.talbero.workflow.business.extension.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What one call of a workflow task interceptor (a code extension) needs.
 */
public interface IWorkflowExtensionContext {

    /**
     * @return the class name of the workflow task interceptor to call
     */
    String getClassName();

    /**
     * @return the workflow properties handed to the interceptor
     */
    Map<String, Object> getWorkflowProperties();

    /**
     * @param inWorkflowProperties the workflow properties handed to the interceptor; replace the
     * earlier ones
     */
    void setWorkflowProperties(@NotNull Map<String, Object> inWorkflowProperties);
}
