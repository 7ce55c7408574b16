/*
 * Records workflow process instances in the application's own persistence as jBPM starts and
 * completes them. Before a process starts, it reads the entity type, entity gkey and compiled
 * resource gkey from the process variables. It then saves a WorkflowProcessInstance that ties the
 * jBPM process id and session id to that entity. After completion it looks that record up by
 * process id and deletes it, so a record exists only while its process is running.
 */
package com.talbero.workflow.business;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.JbpmUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.drools.event.ProcessStartedEventImpl;
import org.drools.event.process.DefaultProcessEventListener;
import org.drools.event.process.ProcessCompletedEvent;
import org.drools.event.process.ProcessStartedEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.jbpm.ruleflow.instance.RuleFlowProcessInstance;

/**
 * Event listener associated to Jbpm events (starting, completing workflow process instance)
 */
public class JbpmProcessEventListener extends DefaultProcessEventListener {

	/**
	 * Records a workflow process instance for the starting process instance
	 */
	public void beforeProcessStarted(ProcessStartedEvent event) {

		// The casts assume the event is the engine's own implementation with a rule flow process
		// instance as its source; any other kind fails with ClassCastException.
		RuleFlowProcessInstance rfpi = (RuleFlowProcessInstance) ( (ProcessStartedEventImpl) event).getSource();
		Map<String, Object> processVars = rfpi.getVariables();

		String wfEntityType = (String) processVars.get("WORKFLOW_ENTITY_TYPE");
		Long wfEntityGkey = (Long) processVars.get("WORKFLOW_ENTITY_GKEY");
		Long wfCompiledResourceGkey = (Long) processVars.get("COMPILED_RESOURCE_GKEY");
		// All three variables must be set by whoever starts the process; if any is null, a
		// BizFailure listing all three values is thrown.
		if (wfEntityGkey == null || wfEntityType == null || wfCompiledResourceGkey == null) {
			throw BizFailure.create("Unable to start workflow, wfEntityType=" + wfEntityType +
				", wfEntityGkey=" + wfEntityGkey + ", wfCompiledResourceGkey=" + wfCompiledResourceGkey);
		}
		Long processId = event.getProcessInstance().getId();
		// Assumes the runtime is a stateful session; its id is stored so the instance can be tied
		// back to that session.
		int sessionId = ((StatefulKnowledgeSession)event.getKnowledgeRuntime()).getId();
        // The name combines the process definition id with the entity type and gkey.
        String uniqueProcessName = WorkflowProcessInstance.makeWorkflowProcessInstanceName(event.getProcessInstance().getProcessId(), wfEntityType, wfEntityGkey);

        WorkflowProcessInstance workflowInstance = new WorkflowProcessInstance(
				processId, Integer.valueOf(sessionId), uniqueProcessName, wfEntityGkey, wfEntityType, wfCompiledResourceGkey);

		HibernateApi hibernateApi = HibernateApi.getInstance();
		hibernateApi.saveOrUpdate(workflowInstance);
		LOGGER.debug("ProcessStartedEvent " + event + " : workflow instance " + workflowInstance +
					" created");
	}

	/**
	 * Deletes the workflow process instance of the completed process instance
	 */
	public void afterProcessCompleted(ProcessCompletedEvent event) {
        long processId = event.getProcessInstance().getId();

		LOGGER.debug("ProcessCompletedEvent after = " + event + " for processId " + processId +
					" : jbpm process instance state = " + JbpmUtils.getJbpmProcessInstanceStateString(event.getProcessInstance()));
		WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(processId);
		if (workflowInstance != null) {
			LogUtils.forceLogAtDebug(LOGGER, "About to delete " + workflowInstance.toString());
			HibernateApi.getInstance().delete(workflowInstance, true);
			// Flushing right away sends the delete to the database inside the current transaction.
			HibernateApi.getInstance().flush();
			LogUtils.forceLogAtDebug(LOGGER, "Deleted " + workflowInstance.toString());
        } else {
			// A missing record is only logged, so completing a process that has no stored instance
			// does not fail.
			LOGGER.warn("ProcessCompletedEvent : No WorkflowInstance found to delete for processId = " + processId);
        }
	}
	private static final Logger LOGGER = Logger.getLogger(JbpmProcessEventListener.class);
}
