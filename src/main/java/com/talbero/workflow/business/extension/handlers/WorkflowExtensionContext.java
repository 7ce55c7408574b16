package com.talbero.workflow.business.extension.handlers;

import com.talbero.extension.handler.AbstractExtensionContext;
import com.talbero.framework.portal.UserContext;
import com.talbero.workflow.business.extension.api.IWorkflowExtensionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Carries what a workflow task interceptor call needs: the user context, the interceptor's class
 * name and the workflow properties handed to it.
 */
public class WorkflowExtensionContext extends AbstractExtensionContext implements IWorkflowExtensionContext {

	/**
	 * Create an instance of this class.
	 * @param inUserContext
	 * 		Current user context.
	 * @param inClassName 
	 * 		Name of the Java based workflow task interceptor resource.
	 * @return
	 * 		A fresh workflow extension context instance. 
	 */
	public static WorkflowExtensionContext createExtensionContext(
			@NotNull UserContext inUserContext
			, @NotNull String inClassName) {
		return new WorkflowExtensionContext(inUserContext, inClassName);
	}
	
	/**
	 * Package-private constructor. Use "createExtensionContext" instead.
	 * @param inUserContext
	 * 		Current user context.
	 * @param inClassName 
	 * 		Name of the Java based workflow task interceptor resource.
	 * @see com.talbero.workflow.business.extension.handlers.WorkflowExtensionContext#createExtensionContext(UserContext,String)
	 */
	WorkflowExtensionContext(
			@NotNull UserContext inUserContext
			, @NotNull String inClassName
		) {
		super(inUserContext);
		_className = inClassName;
	}


	@Override
	public String getClassName() {
		return _className;
	}
	
	public String getBriefDescription() {
		// Only _className varies, so two contexts for the same class give the same description.
		return "Command Execution for Workflow : "+ _className;
	}

	/* (non-Javadoc)
	 * @see com.talbero.workflow.business.extension.api.IWorkflowExtensionContext#getWorkflowProperties()
	 */
	@Override
	public Map<String, Object> getWorkflowProperties() {
		// Read-only view. Callers cannot change it, but it still shows any later call to
		// setWorkflowProperties.
		return Collections.unmodifiableMap(_workflowProperties);
	}

	/* (non-Javadoc)
	 * @see com.talbero.workflow.business.extension.api.IWorkflowExtensionContext#setWorkflowProperties(java.util.Map)
	 */
	@Override
	public void setWorkflowProperties(@NotNull Map<String, Object> inWorkflowProperties) {
		// Replaces the properties rather than merging them. The entries are copied, so later
		// changes to the caller's map do not show here. A null argument fails in putAll after the
		// clear, which leaves the map empty.
		_workflowProperties.clear();
		_workflowProperties.putAll(inWorkflowProperties);
	}

	// ---------------------------------------------------------------
	private String				_className;
	private Map<String,Object>	_workflowProperties = new HashMap<String,Object>();
	// ---------------------------------------------------------------
}
