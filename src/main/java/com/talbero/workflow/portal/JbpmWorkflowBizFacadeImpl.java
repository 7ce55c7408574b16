/*
 * Concrete workflow facade that adds the process-level operations: abort, send an event, start an
 * instance, and list the events a process is waiting on. Each fetches the "workflowManager" bean
 * through getWorkflowManager and records BizFailure on the MessageCollector rather than throwing.
 * sendEvent also removes the process's session record once the process has completed after the
 * event.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.WorkflowBizMetafield;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.JbpmUtils;
import com.talbero.workflow.portal.util.WorkflowAndBusinessRuleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Overrides methods in IWorkflowBizFacade with actual implementations
 * 
 * 
 */
public class JbpmWorkflowBizFacadeImpl extends BaseWorkflowBizFacadeImpl {

  public void abortProcess(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Serializable inProcessId) {
    try {
      getWorkflowManager().abortProcess(inProcessId);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
    }
  }

  /**
   * The instance is looked up first so its session id is known. A missing instance is only logged
   * as a warning and the method returns, leaving the collector without any error.
   */
  public void sendEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inEventType, @NotNull IBusEvent inEvent, @NotNull Serializable inProcessId) {
    WorkflowProcessInstance wpi = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId);
    if (wpi == null) {
      LOGGER.warn("Could not find workflow instance " + inProcessId + " for sending " + inEvent.toString());
      return;
    }
    // The session id is read before the send so it is on hand for the cleanup step afterwards.
    Integer sessionId = wpi.getWpiSessionId();
    IWorkflowManager manager = getWorkflowManager();
    try {
      manager.sendEvent(inEventType, inEvent, wpi);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
      LOGGER.error(bf.getLocalizedMessage());
      // On a failed send the method returns early, so session cleanup never runs after a
      // BizFailure.
      return;
    }
    LOGGER.debug("Successfully sent " + inEvent.toString() + " to workflow instance " + inProcessId);
    // The cast requires the process id to be a Long. After a successful send, a completed process
    // has its session record deleted, while a still-active process keeps it.
    if (manager.verifyWorkflowProcessesAreComplete(Arrays.asList((Long)inProcessId))) {
      LOGGER.debug("Deleting session record for id " + sessionId);
      JbpmUtils.deleteSessionInfoFor(sessionId);
    }
  }

  public Serializable startProcessInstance(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull IResources inResources, @NotNull String inProcessName, @NotNull Map<String, Object> inParams) {
    try {
      // Returns the new process id from the utility, or null when starting fails, with the
      // BizFailure placed in the collector.
      return WorkflowAndBusinessRuleUtils.startWorkflowProcessInstance(inProcessName, inParams, inResources, getWorkflowManager());
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
      return null;
    }
  }

  public List<ValueHolder> getActiveWorkflowEvents(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inEntityType, @NotNull Serializable inEntityGkey) {
    List<ValueHolder> vhList = new ArrayList<ValueHolder>();
    // Only the newest instance for the entity is used: the query orders by gkey descending, so
    // index 0 holds the highest gkey.
    List<WorkflowProcessInstance> processInstances = WorkflowProcessInstance.findByEntityTypeEntityGkeyOrderByGkeyDesc(inEntityType, inEntityGkey);
    String debugMsg = "[" + inEntityType + ": " + inEntityGkey + "]";
    // A null or empty result gives an empty list and a debug log; otherwise each active event name
    // becomes a ValueObject with a single ACTIVE_EVENT field.
    if (processInstances != null && !processInstances.isEmpty()) {
      WorkflowProcessInstance processInstance = processInstances.get(0);
      Long processId = processInstance.getWpiProcessId();
      IWorkflowManager manager = getWorkflowManager();
      List<String> activeEvents = manager.getActiveEventsForProcess(processId);
      for (String event : activeEvents) {
        ValueObject activeEvent = new ValueObject(null);
        activeEvent.setFieldValue(WorkflowBizMetafield.ACTIVE_EVENT, event);
        vhList.add(activeEvent);
      }
      return vhList;
    } else {
      LOGGER.debug("No active process instance found for " + debugMsg);
      return vhList;
    }
  }

  /**
   * Looked up on every call rather than cached; as a protected method it lets a subclass change
   * which manager is used.
   */
  protected IWorkflowManager getWorkflowManager() {
    return (IWorkflowManager) Roastery.getBean("workflowManager");
  }

  private static final Logger LOGGER = Logger.getLogger(JbpmWorkflowBizFacadeImpl.class);

}
