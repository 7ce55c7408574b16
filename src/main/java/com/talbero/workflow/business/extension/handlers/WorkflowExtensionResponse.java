/*
 * Holds the property map an interceptor produced, on top of the generic extension response state.
 */
package com.talbero.workflow.business.extension.handlers;

import com.talbero.extension.handler.AbstractExtensionResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WorkflowExtensionResponse extends AbstractExtensionResponse {

	/**
	 * The view is backed by the live map, so a later set shows through it.
	 */
	public Map<String, Object> getWorkflowResponseProperties() {
		return Collections.unmodifiableMap(_workflowResponseProperties);
	}

	public void setWorkflowResponseProperties(@NotNull Map<String, Object> inWorkflowResponseProperties) {
		// Clearing first makes this a replacement, not a merge; e.g. {a=1} then setting {b=2}
		// leaves only {b=2}.
		_workflowResponseProperties.clear();
		_workflowResponseProperties.putAll(inWorkflowResponseProperties);
	}
	
	// --------------------------------------------------------------
	private Map<String,Object>	_workflowResponseProperties = new HashMap<String,Object>();
	// --------------------------------------------------------------
}
