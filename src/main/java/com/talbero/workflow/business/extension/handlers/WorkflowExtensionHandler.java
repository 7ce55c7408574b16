/*
 * Runs a Java workflow task interceptor and turns its result into a workflow response. The
 * extension is looked up by the class name carried in the context. It is then executed with the
 * context's workflow properties, and its result map is copied into the response before the status
 * is set to OK. Any exception thrown by the interceptor becomes a BizFailure, and in that case no
 * result or OK status is written.
 */
package com.talbero.workflow.business.extension.handlers;

import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.business.AbstractExtensionHandler;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.extension.api.IWorkflowExtensionHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WorkflowExtensionHandler 
	extends AbstractExtensionHandler<WorkflowExtensionContext,AbstractWorkflowCallback,WorkflowExtensionResponse> 
	implements IWorkflowExtensionHandler {

	@Override
	protected IExtension getCodeExtension(@NotNull WorkflowExtensionContext inContext, @NotNull WorkflowExtensionResponse inResponse) {
		String className = inContext.getClassName();
		return findExtensionByName(inContext, className, inResponse);
	}

	@Override
	protected void safeInvoke(@NotNull WorkflowExtensionContext inContext, @NotNull AbstractWorkflowCallback inInterceptor, @NotNull WorkflowExtensionResponse inResponse) {
		Map<String,Object>	resultMap;
		try {
			// The interceptor receives a read-only view of the context's properties, so changing
			// that map throws UnsupportedOperationException; it must return its output as a new
			// map.
			resultMap = inInterceptor.execute( inContext.getWorkflowProperties() );
		} catch (Exception ex) {
			throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_COMPLETE_TASK, ex);
		}
		// These two calls sit outside the try, so only failures inside execute itself are
		// converted to WORKFLOW_CANNOT_COMPLETE_TASK.
		inResponse.setWorkflowResponseProperties(resultMap);
		inResponse.setStatus(ExtensionResponseStatus.OK);
	}

	@NotNull
	@Override
	protected WorkflowExtensionResponse createExtensionResponse() {
		return new WorkflowExtensionResponse();
	}
}
