package com.talbero.workflow.business;

import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.JbpmUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.definition.process.Node;
import org.drools.definition.process.WorkflowProcess;
import org.drools.event.process.DefaultProcessEventListener;
import org.drools.event.process.ProcessNodeTriggeredEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.EventListener;
import org.drools.runtime.process.ProcessInstance;
import org.hibernate.StaleObjectStateException;
import org.jbpm.persistence.processinstance.ProcessInstanceInfo;
import org.jbpm.workflow.core.node.EventNode;
import org.jbpm.workflow.core.node.EventNodeInterface;
import org.jbpm.workflow.instance.NodeInstance;
import org.jbpm.workflow.instance.impl.WorkflowProcessInstanceImpl;
import org.jbpm.workflow.instance.node.WorkItemNodeInstance;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Facilitates handling workflow processes w/ jBPM.
 */
public class WorkflowManagerPea extends BaseSessionPea implements IWorkflowManager {

    /**
     * The factory creates and loads jBPM sessions, and the cache manager maps each resource group
     * to its compiled resource and knowledge base.
     */
    private final JbpmJpaKnowledgeSessionFactory _knowledgeSessionFactory;
    private final IJbpmCompiledResourcesCacheManager _cacheManager;
    /**
     * The same name is used to register the completion listener, to remove it, and as its declared
     * event type.
     */
    private static final String WORK_ITEM_COMPLETED_EVENT = "workItemCompleted";

    /**
     * Constructor w/ injected dependencies.
     *
     * @param inCacheManager            -- implementation of {@link IJbpmCompiledResourcesCacheManager} to use; mandatory
     * @param inKnowledgeSessionFactory -- {@link JbpmJpaKnowledgeSessionFactory} to use; mandatory
     */
    public WorkflowManagerPea(@NotNull final IJbpmCompiledResourcesCacheManager inCacheManager,
                              @NotNull final JbpmJpaKnowledgeSessionFactory inKnowledgeSessionFactory
    ) {
        _knowledgeSessionFactory = inKnowledgeSessionFactory;
        _cacheManager = inCacheManager;
    }

    /**
     * From interface; see docs there.
     *
     * @param inProcessId -- {@link Serializable} identifying the process to be aborted; mandatory
     * @throws BizFailure -- if a workflow process instance or corresponding jbpm process instance cannot be found
     */
    @Override
    public void abortProcess(@NotNull final Serializable inProcessId) {
        // Held outside the try so the finally block disposes only a session that was actually
        // loaded.
        StatefulKnowledgeSession statefulKnowledgeSession = null;
        WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId);
        if (workflowInstance == null) {
            throw BizFailure.create("No WorkflowProcessInstance found for process id " + inProcessId);
        }
        try {
            // A failure to load the session is also reported as WORKFLOW_CANNOT_ABORT_PROCESS.
            statefulKnowledgeSession = getStatefulSessionFrom(workflowInstance);
            statefulKnowledgeSession.abortProcessInstance(workflowInstance.getWpiProcessId());
        } catch (Exception e) {
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_ABORT_PROCESS,
                    e,
                    workflowInstance.toString()
            );
        } finally {
            if (statefulKnowledgeSession != null) {
                statefulKnowledgeSession.dispose();
            }
        }
    }

    /**
     * From interface; see docs there.
     *
     * @param inEventType   -- {@link String} providing the event type for the {@link IBusEvent}; {@link String} providing mandatory value(s)
     * @param inEvent       -- {@link IBusEvent} to be processed by the workflow; mandatory
     * @param inProcessId   -- {@link Serializable} identifying the workflow process instance to be notified of the event; mandatory
     */
    @Override
    public void sendEvent(@NotNull final String inEventType,
                          @NotNull final IBusEvent inEvent,
                          @NotNull final Serializable inProcessId) {
        WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId);
        if (workflowInstance == null) {
            throw BizFailure.create("No WorkflowProcessInstance found for process id " + inProcessId);
        }
        sendEvent(inEventType, inEvent, workflowInstance);
    }

    /**
     * From interface; see docs there.
     *
     * @param inEventType -- {@link String} providing the event type for the {@link IBusEvent}; {@link String} providing mandatory value(s)
     * @param inEvent     -- {@link IBusEvent} to be processed by the workflow; mandatory
     * @param inWorkflowInstance -- {@link WorkflowProcessInstance} to be notified of the event; mandatory
     */
    @Override
    public void sendEvent(@NotNull final String inEventType,
                          @NotNull final IBusEvent inEvent,
                          @NotNull WorkflowProcessInstance inWorkflowInstance) {
        StatefulKnowledgeSession statefulKnowledgeSession = null;
        Long processId = inWorkflowInstance.getWpiProcessId();
        // Uses a one-element array so the anonymous listeners can write the flag. It starts true,
        // so an event that triggers no work-item node, or that is not expected at all, never
        // causes the "not processed" rollback.
        final boolean[] allWorkItemNodesCompleted = { true }; // overall workflow event consumed flag for multiple possible WorkItemNodes (e.g. both notify and invoke of any trigger sequence)
        // Starts true, so the unchanged-bytes rollback can only happen when the event was actually
        // signalled and process info was found afterwards.
        boolean processInstanceBytesChanged = true;
        try {
            statefulKnowledgeSession = getStatefulSessionFrom(inWorkflowInstance);
            boolean expectingThisEvent = isProcessWaitingForEvent(inEvent, inWorkflowInstance, statefulKnowledgeSession);
            // The event is signalled only when the process both waits for this event type and is
            // active in the workflow table and in jBPM.
            boolean workflowAndJbpmProcessActive = verifyWorkflowProcessesAreActive(Arrays.asList(processId));
            // check if the workflow process is in some state that can process the trigger event
            if (expectingThisEvent && workflowAndJbpmProcessActive) {
                LOGGER.info("Attempting to send " + inEvent.toCompactString() + " to " + inWorkflowInstance);
                // Snapshot of the persisted process instance taken before signalling. It is
                // compared with the state after the signal to detect an event that changed
                // nothing.
                byte[] beforeBytes = JbpmUtils.loadProcessInfoFor(processId).getProcessInstanceByteArray();
                // Must be attached before signalEvent so the listener sees the nodes triggered by
                // this very signal. It also resets the shared flag to true.
                attachProcessListener(inEventType, inEvent, statefulKnowledgeSession, processId, allWorkItemNodesCompleted);
                statefulKnowledgeSession.signalEvent(inEventType, inEvent, processId);
                ProcessInstanceInfo piiAfter = JbpmUtils.loadProcessInfoFor(processId);
                // If the process info is gone after the signal, the bytes are treated as changed
                // and no rollback is forced.
                if (piiAfter != null) {
                    byte[] afterBytes = piiAfter.getProcessInstanceByteArray();
                    // Arrays.equals compares contents, so a byte-identical re-serialisation counts
                    // as unchanged. Two null arrays also count as equal.
                    processInstanceBytesChanged = !Arrays.equals(beforeBytes, afterBytes);
                }
            } else {
                LOGGER.debug("Workflow instance " + inWorkflowInstance + " is either not active or not expecting event " + inEvent.toCompactString());
            }
        } catch (WorkflowCannotProceedException e) {
            // A process that reports it cannot proceed is recorded as a SEVERE message on the
            // bound message collector instead of being rethrown. The same collector is read after
            // the finally block, so whether the not-processed failure follows depends on that
            // collector's error state.
            TransactionParms.getBoundParms().getMessageCollector().appendMessage(
                    MessageLevel.SEVERE, e.getMessageKey(), null, e.getParms());

        } catch (RuntimeException e) {
            // Stale state is tested before deadlock, and both are rethrown without the original
            // cause. Any other runtime failure falls through to the generic
            // WORKFLOW_CANNOT_SEND_EVENT with its cause kept.
            if (isExceptionDueToCause(e, StaleObjectStateException.class)) {
                throw BizFailure.create(WorkflowPropertyKeys.STALE_PROCESS_STATE,
                        null,
                        inEvent.toCompactString(),
                        inWorkflowInstance.toString());
            } else if (isExceptionDueToCause(e, SQLException.class, "deadlock")) {
                throw BizFailure.create(WorkflowPropertyKeys.DEADLOCKED,
                        null,
                        inEvent.toCompactString(),
                        inWorkflowInstance.toString());
            }
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_SEND_EVENT,
                    e,
                    inEvent.toCompactString(),
                    inWorkflowInstance.toString());
        } finally {
            // The session is disposed on every path, including the rethrown failures.
            if (statefulKnowledgeSession != null) {
                statefulKnowledgeSession.dispose();
            }
        }
        // These checks run after the finally block, so the session is already disposed before
        // either rollback exception is thrown.
        boolean workItemExpectedToComplete = !TransactionParms.getBoundParms().getMessageCollector().hasError();
        if (!allWorkItemNodesCompleted[0] && workItemExpectedToComplete) {
            // throw an exception to cause a rollback for no work item processed + no errors
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_DID_NOT_PROCESS_EVENT,
                    null,
                    inEvent.toCompactString(),
                    inWorkflowInstance.toString(),
                    "Some work item nodes have not completed");
        }
        // A signalled event that left the stored process instance byte-identical is failed as
        // well, so the caller's transaction rolls back.
        if (!processInstanceBytesChanged) {
            // throw an exception to cause a rollback when the stored process instance did not change
            throw BizFailure.create(WorkflowPropertyKeys.PROCESS_INSTANCE_BYTES_NOT_CHANGED,
                    null,
                    inEvent.toCompactString(),
                    inWorkflowInstance.toString());
        }
    }

    private static void attachProcessListener(final String inEventType, final IBusEvent inEvent, final StatefulKnowledgeSession inStatefulKnowledgeSession, final Long inProcessId, final boolean[] inAllWorkItemNodesCompleted) {
        // Reset here so a flag left false by an earlier use of the same array cannot leak into
        // this signal.
        inAllWorkItemNodesCompleted[0] = true;
        inStatefulKnowledgeSession.addEventListener(new DefaultProcessEventListener() {
            @Override
            public void beforeNodeTriggered(final ProcessNodeTriggeredEvent inNodeEvent) {
                boolean isWorkItemNode = inNodeEvent.getNodeInstance() instanceof WorkItemNodeInstance;
                if (isWorkItemNode) {
                    // Marks the event as not yet consumed once a work-item node starts. The flag
                    // only returns to true if that work item signals completion while this signal
                    // is running; otherwise sendEvent fails afterwards with
                    // WORKFLOW_DID_NOT_PROCESS_EVENT.
                    inAllWorkItemNodesCompleted[0] = false;
                    LOGGER.debug("beforeNodeTriggered " + inNodeEvent.getNodeInstance().getNodeName() + " (" + inNodeEvent.getNodeInstance().getVariable("WORKFLOW_TASK_HANDLER") + ") for " + inEvent.toCompactString() + ", processId=" + inProcessId);
                    // add event listener to mark the event as processed based on the work item
                    ProcessInstance pi = inNodeEvent.getProcessInstance();
                    if (pi instanceof WorkflowProcessInstanceImpl) {
                        final WorkflowProcessInstanceImpl wpi = (WorkflowProcessInstanceImpl) pi;
                        // Registered on the process instance rather than the session, so it hears
                        // the process-level "workItemCompleted" signal. The listener removes
                        // itself after the first signal, so one completion sets the flag exactly
                        // once. The external flag false matches the removal call.
                        wpi.addEventListener(WORK_ITEM_COMPLETED_EVENT, new EventListener() {
                            @Override
                            public void signalEvent(final String inType, final Object inProcessEvent) {
                                LOGGER.debug("received " + inType + " (" + inNodeEvent.getNodeInstance().getVariable("WORKFLOW_TASK_HANDLER") + ") for " + inEvent.toCompactString() + ", processId=" + inProcessId);
                                inAllWorkItemNodesCompleted[0] = true;
                                wpi.removeEventListener(WORK_ITEM_COMPLETED_EVENT, this, false);
                            }
                            @Override
                            public String[] getEventTypes() {
                                return new String[] { WORK_ITEM_COMPLETED_EVENT };
                            }
                        }, false);
                    }
                } else {
                    LOGGER.debug("beforeNodeTriggered " + inNodeEvent.getNodeInstance().getNodeName() + " for " + inEvent.toCompactString() + ", processId=" + inProcessId);
                }
            }
            @Override
            public void afterNodeTriggered(final ProcessNodeTriggeredEvent inNodeEvent) {
                boolean isWorkItemNode = inNodeEvent.getNodeInstance() instanceof WorkItemNodeInstance;
                if (isWorkItemNode) {
                    LOGGER.debug("afterNodeTriggered " + inNodeEvent.getNodeInstance().getNodeName() + " (" + inNodeEvent.getNodeInstance().getVariable("WORKFLOW_TASK_HANDLER") + ") for " + inEvent.toCompactString() + ", event processed=" + inAllWorkItemNodesCompleted[0] + ", processId=" + inProcessId);
                    // The session listener removes itself after the first work-item node finishes
                    // triggering. Any later work-item node triggered by the same signal is not
                    // observed, so the flag reflects only the first one. If no work-item node
                    // triggers, the listener stays on the session until the session is disposed.
                    inStatefulKnowledgeSession.removeEventListener(this);
                } else {
                    LOGGER.debug("afterNodeTriggered " + inNodeEvent.getNodeInstance().getNodeName() + " for " + inEvent.toCompactString() + ", event processed=" + inAllWorkItemNodesCompleted[0] + ", processId=" + inProcessId);
                }
            }
        });
    }

    /**
     * Check if a specific instance of a workflow process is waiting for a given type of event.
     *
     * @param inEvent           -- {@link IBusEvent} representing the type of event in question; mandatory
     * @param inProcessId       -- {@link Serializable} process id for the workflow process; mandatory
     * @return  <code>true</code> if the workflow process instance is currently blocked (sitting idle) waiting for the given event type; <code>false</code> otherwise
     */
    @Override
    public boolean isProcessWaitingForEvent(@NotNull final IBusEvent inEvent, @NotNull final Serializable inProcessId) {
        WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId);
        if (workflowInstance == null) {
            throw BizFailure.create("No WorkflowProcessInstance found for process id " + inProcessId);
        }
        StatefulKnowledgeSession statefulKnowledgeSession = getStatefulSessionFrom(workflowInstance);
        try {
            return isProcessWaitingForEvent(inEvent, workflowInstance, statefulKnowledgeSession);
        } finally {
            statefulKnowledgeSession.dispose();
        }
    }

    /**
     * From interface; see docs there.
     *
     * @param inProcessId -- {@link Serializable} process id for the workflow process; mandatory
     */
    @Override
    public List<String> getActiveEventsForProcess(@NotNull final Serializable inProcessId) {
        WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId);
        // An unknown process id yields an empty list instead of a failure.
        List<String> activeNodeNames = new ArrayList<String>();
        if (workflowInstance == null) {
            LOGGER.debug("No WorkflowProcessInstance found for process id " + inProcessId);
            return activeNodeNames;
        }
        StatefulKnowledgeSession session = getStatefulSessionFrom(workflowInstance);
        try {
            WorkflowProcessInstanceImpl wpi = (WorkflowProcessInstanceImpl) session.getProcessInstance(workflowInstance.getWpiProcessId());
            List<EventNodeInterface> activeNodes = getProcessActiveNodeList(session, wpi);
            for (EventNodeInterface node : activeNodes) {
                activeNodeNames.add(((Node) node).getName());
            }
        } finally {
            session.dispose();
        }
        return activeNodeNames;
    }

    private static boolean isProcessWaitingForEvent(final IBusEvent inEvent, WorkflowProcessInstance inWorkflowInstance, final StatefulKnowledgeSession inSession) {
        WorkflowProcessInstanceImpl wpi = (WorkflowProcessInstanceImpl) inSession.getProcessInstance(inWorkflowInstance.getWpiProcessId());
        // An event type the process does not declare at all throws. An event type the process
        // declares but does not currently wait for only returns false.
        throwIfEventNotSupportedByWorkflow(inEvent, inWorkflowInstance, wpi);
        String eventType = inEvent.getEventType();
        List<EventNodeInterface> activeNodes = getProcessActiveNodeList(inSession, wpi);
        List<String> activeNodeNames = new ArrayList<String>();
        List<EventNodeInterface> waitingNodes = new ArrayList<EventNodeInterface>();
        for (EventNodeInterface node : activeNodes) {
            activeNodeNames.add(((Node) node).getName());
            // The event object is passed as null, so matching is by event type alone.
            if (node.acceptsEvent(eventType, null)) {
                waitingNodes.add(node);
            }
        }
        // Waiting means at least one active event node accepts the event type.
        boolean isWaiting = !waitingNodes.isEmpty();
        if (isWaiting) {
            LOGGER.debug(inWorkflowInstance + " is expecting " + inEvent.toCompactString() + ", all currently expected events: " + StringUtils.join(activeNodeNames, ", "));
        } else {
            LOGGER.warn(inWorkflowInstance + " is not expecting " + inEvent.toCompactString() + ", all currently expected events: " + StringUtils.join(activeNodeNames, ", "));
        }
        return isWaiting;
    }

    /**
     * Throws a {@link BizFailure} if the event's type is not among the event types supported by the workflow process instance.
     */
    private static void throwIfEventNotSupportedByWorkflow(final IBusEvent inEvent, final WorkflowProcessInstance inWorkflowInstance, final WorkflowProcessInstanceImpl inWfInstance) {
        String[] eventTypes = inWfInstance.getEventTypes();
        boolean supportsEvents = Arrays.asList(eventTypes).contains(inEvent.getEventType());
        if (!supportsEvents) {
            LOGGER.error(inWorkflowInstance + " does not support " + inEvent.toCompactString() + ", all supported events: " + StringUtils.join(eventTypes, ", "));
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT,
                    null,
                    inEvent.toCompactString(),
                    inWorkflowInstance.toString());
        }
    }

    /**
     * Gets a list of the allowable event nodes for the process.
     */
    private static List<EventNodeInterface> getProcessActiveNodeList(final StatefulKnowledgeSession inSession, final WorkflowProcessInstanceImpl inInstance) {
        List<EventNodeInterface> nodes = new ArrayList<EventNodeInterface>();
        WorkflowProcess process = (WorkflowProcess) inSession.getKnowledgeBase().getProcess(inInstance.getProcessId());
        for (Node node : process.getNodes()) {
            if (node instanceof EventNodeInterface) {
                // An EventNode with no incoming connection is always counted as waiting. Other
                // event nodes count only while they have live node instances.
                if ((node instanceof EventNode) && (((EventNode) node).getFrom() == null)) {
                    // this node is waiting to be triggered
                    nodes.add((EventNodeInterface) node);
                } else {
                    // it is possible that this node is currently executing, however it is not in a waiting state
                    List<NodeInstance> nodeInstances = inInstance.getNodeInstances(node.getId());
                    if (nodeInstances != null && !nodeInstances.isEmpty()) {
                        for (NodeInstance nodeInstance : nodeInstances) {
                            Node nodeInstanceNode = process.getNode(nodeInstance.getNodeId());
                            // In-flight nodes are inserted at the front, one entry per live
                            // instance. A node with two instances is therefore listed twice, ahead
                            // of the unconnected event nodes.
                            nodes.add(0, (EventNodeInterface) nodeInstanceNode);
                        }
                    }
                }
            }
        }
        return nodes;
    }

    private static boolean isExceptionDueToCause(@NotNull final Exception inException, @NotNull final Class<? extends Exception> inExceptionCauseClass) {
        return isExceptionDueToCause(inException, inExceptionCauseClass, null);
    }

    private static boolean isExceptionDueToCause(@NotNull final Exception inException, @NotNull final Class<? extends Exception> inExceptionCauseClass, @Nullable String inSubstrInExcMessage) {
        // The walk starts at the first cause, so the exception passed in is never matched itself.
        // The class must match exactly; subclasses do not count.
        Throwable exc = inException;
        int maxDepth = 100;
        // The depth limit of 100 ends the walk if a cause chain loops back on itself. Reaching the
        // limit logs a warning and reports no match.
        for (int depth = 0; depth < maxDepth; depth++) {
            exc = exc.getCause();
            if (exc == null) {
                return false;
            } else if (inExceptionCauseClass.equals(exc.getClass())) {
                if (inSubstrInExcMessage == null) {
                    return true;
                }
                // The substring is searched in toString, which holds the class name and the
                // message. For example, an SQLException whose message contains "deadlock" matches
                // the deadlock check.
                if (exc.toString().contains(inSubstrInExcMessage)) {
                    return true;
                }
            }
        }
        LOGGER.warn("isExceptionDueToCause() did not reach the last cause after going " + maxDepth + " deep while searching " + inException.getLocalizedMessage());
        return false;
    }

    /**
     * From interface; see docs there.
     *
     * @param inResourceGroup -- {@link ResourceGroup} to store; mandatory
     */
    @Override
    public void saveResourceGroup(@NotNull final ResourceGroup inResourceGroup) {
        _hibernateApi.save(inResourceGroup);
    }

    /**
     * From interface; see docs there.
     *
     * @param inResourceGroup   -- {@link ResourceGroup} to update; mandatory
     * @param inUserId          -- {@link String} identifying the user performing the update; {@link String} providing mandatory value(s)
     */
    @Override
    public void updateResourceGroup(@NotNull ResourceGroup inResourceGroup, @NotNull String inUserId) {
        // compile the new wfrg
        compileResourcesFor(inResourceGroup, inUserId);
    }

    /**
     * From interface; see docs there.
     *
     * @param inResource -- {@link Resource} to update; mandatory
     */
    @Override
    public void updateResourceAndRelatedGroupVersions(@NotNull final Resource inResource) {
        _hibernateApi.saveOrUpdate(inResource);
        // recompile the resource groups associated to this resource
        Set<ResourceGroup> associatedGroups = inResource.getResResourcesToGroups();
        // A resource with no group associations is saved and nothing is recompiled.
        if (associatedGroups != null) {
            for (ResourceGroup grp : associatedGroups) {
                // update the changer of the group
                grp.setResgrpChanger(inResource.getResChanger());
                compileResourcesFor(grp, inResource.getResChanger());
            }
        }
    }

    /**
     * From interface; see docs there.
     *
     * @param inResources -- {@link List<Resource>} containing objects to be deleted; mandatory
     */
    @Override
    public void deleteResourceAndUpdateRelatedGroupVersions(@NotNull final List<Resource> inResources) {
        // a resource may only be deleted while it is associated to at most one resource group
        Set<ResourceGroup> affectedGroups = new HashSet<ResourceGroup>();
        // The first resource's changer is used as the updating user for every affected group. An
        // empty list throws IndexOutOfBoundsException before anything is deleted.
        String updatedBy = inResources.get(0).getResChanger();
        for (Resource resource : inResources) {
            Set<ResourceGroup> associatedGroups = resource.getResResourcesToGroups();
            // A resource linked to two or more groups stops the whole batch. Resources earlier in
            // the list have already been passed to delete by then.
            if (associatedGroups.size() > 1) {
                throw BizFailure.create(
                        WorkflowPropertyKeys.WORKFLOW_WFRG_CANNOT_BE_DELETED_ASSOCIATED_TO_MANY_GROUPS,
                        null,
                        "[" + resource.getResGkey() + "]",
                        getGroupGkeysAsString(associatedGroups));
            }
            // The set collapses groups shared by several deleted resources, so each group is
            // recompiled once, after all the deletions in the batch.
            affectedGroups.addAll(associatedGroups);
            _hibernateApi.delete(resource);
        }
        handleVersionIncrementAndSave(affectedGroups, updatedBy);
    }

    /**
     * From interface; see docs there.
     *
     * @param inResourceGroups -- {@link List<ResourceGroup>} containing objects to be deleted; mandatory
     */
    @Override
    public void deleteResourceGroups(@NotNull final List<ResourceGroup> inResourceGroups) {
        for (ResourceGroup resourceGroup : inResourceGroups) {
            resourceGroup.deleteWithAssociatedArtifacts(false);
        }
    }

    /**
     * Return the sorted (desc) -by gkey process instance ids of any active workflows that can use the entity type and gkey given.
     * @param inEntityType -- {@link String} providing value for entity type; {@link String} providing mandatory value(s)
     * @param inGkey       -- {@link Serializable} providing value for entity gkey; mandatory
     * @return  {@link List} of {@link Serializable} process ids
     */
    @NotNull
    @Override
    public List<Serializable> lookupActiveWorkflowInstancesBy(@NotNull final String inEntityType, @NotNull final Serializable inGkey) {
        // find the workflow instances recorded for this particular entity type and entity gkey
        List<WorkflowProcessInstance> instances = WorkflowProcessInstance.findByEntityTypeEntityGkeyOrderByGkeyDesc(inEntityType, inGkey);
        if (instances != null && !instances.isEmpty()) {
            return getPopulatedProcessIdToSessionIdMappings(instances);
        }
        LOGGER.debug("Found no workflow records for " + inEntityType + "[" + inGkey + "]");
        return new ArrayList<Serializable>();
    }

    /**
     * Return the sorted (desc) -by gkey process instance ids of the named active workflow that uses the entity type and gkey given.
     * @param inEntityType -- {@link String} providing value for entity type; {@link String} providing mandatory value(s)
     * @param inGkey       -- {@link Serializable} providing value for entity gkey; mandatory
     * @param inProcessName-- {@link String} providing the process name; optional
     * @return  {@link List} of {@link Serializable} process ids
     */
    @NotNull
    @Override
    public List<Serializable> lookupNamedWorkflowInstancesBy(@NotNull final String inEntityType, @NotNull final Serializable inGkey, @Nullable final String inProcessName) {
        if (inProcessName == null) {
            // Without a process name this falls back to every active workflow for the entity.
            return lookupActiveWorkflowInstancesBy(inEntityType, inGkey); // this is the default case where there is no explicit process names
        }
        // When a process name is given, the gkey must be a Long, or this cast throws
        // ClassCastException.
        String processInstanceName = WorkflowProcessInstance.makeWorkflowProcessInstanceName(inProcessName, inEntityType, (Long) inGkey);
        List<WorkflowProcessInstance> instances = WorkflowProcessInstance.findByEntityTypeEntityGkeyProcessNameOrderByGkeyDesc(inEntityType, inGkey, processInstanceName);
        if (instances != null && !instances.isEmpty()) {
            return getPopulatedProcessIdToSessionIdMappings(instances);
        }
        LOGGER.debug("Found no workflow record for " + processInstanceName);
        return new ArrayList<Serializable>();
    }

    /**
     * Returns <tt>true</tt> if given workflow process is completed; otherwise <tt>false</tt>.
     * The process is considered complete unless jBPM process info exists for it and is neither completed nor aborted.
     *
     * @param   inWpi       {@link WorkflowProcessInstance} to be inspected; mandatory
     * @return  <code>true</code> if yes; <code>false</code> if no
     */
    @Override
    public boolean verifyWorkflowProcessIsComplete(@NotNull WorkflowProcessInstance inWpi) {
        // A missing jBPM process info row counts as complete.
        return !JbpmUtils.checkIfProcessInfoExistsAndIsNotCompleteOrAbortedFor(inWpi.getWpiProcessId());
    }


    /**
     * Returns <tt>true</tt> if all given workflow processes are active; otherwise <tt>false</tt>.
     * A process counts as active if a WorkflowProcessInstance exists for it and its jBPM process info
     * exists and is neither completed nor aborted.
     *
     * @param   inProcessIds
     * @return  true if yes; false if no
     */
    @Override
    public boolean verifyWorkflowProcessesAreActive(@NotNull final List<Long> inProcessIds) {
        int countActive = 0;
        boolean retVal = false;
        for (Long processId : inProcessIds) {
            WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(processId);
            if (workflowInstance != null && JbpmUtils.checkIfProcessInfoExistsAndIsNotCompleteOrAbortedFor(processId)) {
                countActive++;
            }
        }
        // An empty id list gives 0 == 0 and so reports all active. For example, ids [1, 2] with 2
        // completed gives a count of 1 and returns false.
        if (countActive == inProcessIds.size()) {
            retVal = true;
        }
        LOGGER.debug("Are all workflows active for process ids : " + inProcessIds + " ? " + retVal);
        return retVal;
    }

    /**
     * From interface; see docs there.
     *
     * @param inProcessIds
     * @return  false if all are active, true otherwise
     */
    @Override
    public boolean verifyWorkflowProcessesAreComplete(@NotNull final List<Long> inProcessIds) {
        // This is the plain negation of "all active", so it is true as soon as any one id is
        // inactive. It is false for an empty list.
        boolean complete = !verifyWorkflowProcessesAreActive(inProcessIds);
        LOGGER.debug("Are all workflows complete for process ids : " + inProcessIds + " : " + complete);
        return complete;
    }

    /**
     * From interface; see docs there.
     *
     * @param inResourceGroup
     * @param inUserId
     * @return {@link CompiledResource}
     */
    @Override
    public CompiledResource compileResourcesFor(@NotNull final ResourceGroup inResourceGroup, @NotNull final String inUserId) {
        CompiledResource cr = null;
        try {
            cr = inResourceGroup.compileResources(inUserId, true);
            // The cache is replaced only after a successful compile.
            _cacheManager.put(inResourceGroup, cr);
        } catch (Exception inEx) {
            // Compile failures are logged and rethrown, so the caller's unit of work fails; the
            // previously cached entry stays in place.
            LOGGER.error(inEx.getLocalizedMessage(), inEx);
            throw inEx;
        }
        return cr;
    }

    /**
     * From interface; see docs there.
     *
     * @param inResourceGroup  -- {@link ResourceGroup } to be used; mandatory
     * @param inProcessName    -- {@link String} representing the name of the BPM workflow process to start; {@link String} providing mandatory value(s)
     * @param inParams         -- {@link Map} containing input values for workflow params; mandatory
     * @return  workflow process instance process id value {@link Serializable}
     * @throws BizFailure -- if the workflow process fails to start
     */
    @Override
    public Serializable startProcessInstance(@NotNull final ResourceGroup inResourceGroup, @NotNull final String inProcessName, @NotNull final Map<String, Object> inParams) {
        Long compiledResourceGkey = _cacheManager.getCompiledResourceGkeyFor(inResourceGroup);
        KnowledgeBase knowledgeBase = _cacheManager.getKnowledgeBaseFor(inResourceGroup);
        // Both cache lookups must return a value, or no process is started and the call fails.
        if (compiledResourceGkey != null && knowledgeBase != null) {
            Serializable processId = null;
            try {
                // The caller's map is copied so it is never modified. COMPILED_RESOURCE_GKEY is
                // put last and overrides any caller value under that key.
                Map<String, Object> workflowParams = new HashMap<>();
                workflowParams.putAll(inParams);
                workflowParams.put("COMPILED_RESOURCE_GKEY", compiledResourceGkey);
                processId = JbpmUtils.startProcessInstanceWith(
                        _knowledgeSessionFactory.getSession(knowledgeBase),
                        inProcessName,
                        workflowParams
                );
            } catch (Exception ex) {
                LOGGER.error("Workflow failed to start a process instance for id " + inProcessName);
                // A BizViolation two causes deep is passed on as the cause itself, so its message
                // surfaces rather than the wrapper's. Any other failure keeps the whole exception
                // as the cause.
                if (ex.getCause() != null && ex.getCause().getCause() != null && ex.getCause().getCause() instanceof BizViolation) {
                    LOGGER.error("BizViolation caught " + ex.getCause().getCause());
                    throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, ex.getCause().getCause(), "[" + inProcessName + "]");
                }
                throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, ex, "[" + inProcessName + "]");
            }
            StringBuilder paramsSb = new StringBuilder("[");
            // Only the caller's parameters are logged; the added compiled resource gkey is not.
            for (Map.Entry<String, Object> stringObjectEntry : inParams.entrySet()) {
                paramsSb.append(stringObjectEntry.getKey()).append("=").append(stringObjectEntry.getValue());
                paramsSb.append(" ");
            }
            paramsSb.append("]");
            LOGGER.info("Workflow process started successfully for " + inProcessName + " and params " + paramsSb + ";process id " + processId);
            return processId;
        } else {
            LOGGER.error("Workflow / rules cache returned a NULL object - workflow is unable to start without this; please re-start the node as a temporary solution : compiledResourceGkey = " + compiledResourceGkey + " : knowledgeBase = " + knowledgeBase);
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, null, "[" + inProcessName + "]");
        }
    }


    /**
     * Recompiles the resources of the affected resource groups after a change in an underlying resource.
     *
     * @param inResourceGroups -- a {@link Set <ResourceGroup>} object; mandatory
     */
    private void handleVersionIncrementAndSave(@NotNull final Set<ResourceGroup> inResourceGroups, String inUpdatingUserId) {
        for (ResourceGroup group : inResourceGroups) {
            // recompile the group and replace its cached compiled resource
            compileResourcesFor(group, inUpdatingUserId);
        }
    }

    /**
     * Synchronized on this manager, so concurrent lookups build their result lists one at a time.
     */
    private synchronized List<Serializable> getPopulatedProcessIdToSessionIdMappings(@NotNull final List<WorkflowProcessInstance> inInstances) {
        List<Serializable> retVal = new ArrayList<Serializable>();
        List<String> resourceGroupNamesEncountered = new ArrayList<String>();
        // The input is ordered by gkey descending. For each resource group name, only the first
        // still-active instance (the newest) is returned, and older active ones are skipped.
        for (WorkflowProcessInstance instance : inInstances) {
            Long pid = instance.getWpiProcessId();
            // skip workflow processes that are no longer active in JBPM
            if (verifyWorkflowProcessIsComplete(instance)) {
                synchronized (LOGGER) {
                    LOGGER.debug("getPopulatedProcessIdToSessionIdMappings : skipping returning process Instance = " + pid + " because that process is already complete");
                }
            } else {
                // skip if some other process instance is already being returned for this resource group name
                String resgrpName = instance.getWpiCompiledResource().getCrResourceGroup().getResgrpName();
                if (resourceGroupNamesEncountered.contains(resgrpName)) {
                    synchronized (LOGGER) {
                        LOGGER.debug("getPopulatedProcessIdToSessionIdMappings : skipping returning of process Instance = " + pid + " because there is a more recently active process for matching the criteria for this resource group " + resgrpName);
                    }
                } else {
                    resourceGroupNamesEncountered.add(resgrpName);
                    retVal.add(pid);
                    synchronized (LOGGER) {
                        LOGGER.debug("getPopulatedProcessIdToSessionIdMappings : returning process Instance = " + pid);
                    }
                }
            }
        }
        return retVal;
    }

    private static String getGroupGkeysAsString(Set<ResourceGroup> inAssociatedGroups) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (ResourceGroup grp : inAssociatedGroups) {
            sb.append(grp.getResgrpGkey());
            sb.append(",");
        }
        // Removes the trailing comma. Callers pass only sets of more than one group, so a comma is
        // always present. For example, gkeys 5 and 7 give "[5,7]", in set iteration order.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }

    private StatefulKnowledgeSession getStatefulSessionFrom(WorkflowProcessInstance inWorkflowProcessInstance) {
        CompiledResource cr = inWorkflowProcessInstance.getWpiCompiledResource();
        // The knowledge base is looked up by the instance's resource group in the cache. If the
        // cache has no entry, signalling fails with WORKFLOW_CANNOT_GET_A_SESSION.
        KnowledgeBase knowledgeBase = _cacheManager.getKnowledgeBaseFor(cr.getCrResourceGroup());
        if (knowledgeBase == null) {
            LOGGER.error("Workflow / rules cache returned a NULL KnowledgeBase - unable to load a stateful session to signal the workflow without this; please re-start the node as temporary solution");
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_GET_A_SESSION, null,"[" + inWorkflowProcessInstance.toString() + "]");
        }
        try {
            // The returned session belongs to the caller, who must dispose of it.
            return _knowledgeSessionFactory.loadSession(knowledgeBase, inWorkflowProcessInstance.getWpiSessionId());
        } catch (Exception ex) {
            LOGGER.error("Error getting stateful session for session ID " + inWorkflowProcessInstance.getWpiSessionId() + " from WorkflowProcessInstance w/ process id of " + inWorkflowProcessInstance.getWpiProcessId());
            LOGGER.error(ex.getMessage(), ex);
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_GET_A_SESSION, ex);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(WorkflowManagerPea.class);
}
