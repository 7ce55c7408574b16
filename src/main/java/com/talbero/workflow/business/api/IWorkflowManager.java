package com.talbero.workflow.business.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs persistent workflow processes and maintains the resources and groups they come from.
 * Failures are thrown as BizFailures.
 */
public interface IWorkflowManager {

    /**
     * Aborts a workflow process.
     *
     * @param inProcessId the process id
     */
    void abortProcess(@NotNull Serializable inProcessId);

    /**
     * Sends an event to a workflow process.
     *
     * @param inEventType the event type the process waits for
     * @param inEvent the event
     * @param inProcessId the process id
     */
    void sendEvent(@NotNull String inEventType, @NotNull IBusEvent inEvent, @NotNull Serializable inProcessId);

    /**
     * Sends an event to a workflow process.
     *
     * @param inEventType the event type the process waits for
     * @param inEvent the event
     * @param inWorkflowInstance the workflow process instance
     */
    void sendEvent(@NotNull String inEventType, @NotNull IBusEvent inEvent, @NotNull WorkflowProcessInstance inWorkflowInstance);

    /**
     * @param inEvent the event
     * @param inProcessId the process id
     * @return whether the process is waiting for the event's type
     */
    boolean isProcessWaitingForEvent(@NotNull IBusEvent inEvent, @NotNull Serializable inProcessId);

    /**
     * @param inProcessId the process id
     * @return the names of the process's active event nodes; empty if the process is unknown
     */
    List<String> getActiveEventsForProcess(@NotNull Serializable inProcessId);

    /**
     * Stores a new resource group.
     *
     * @param inResourceGroup the resource group
     */
    void saveResourceGroup(@NotNull ResourceGroup inResourceGroup);

    /**
     * Updates a resource group.
     *
     * @param inResourceGroup the resource group
     * @param inUserId the user making the change
     */
    void updateResourceGroup(@NotNull ResourceGroup inResourceGroup, @NotNull String inUserId);

    /**
     * Updates a resource and the versions of the groups it belongs to.
     *
     * @param inResource the resource
     */
    void updateResourceAndRelatedGroupVersions(@NotNull Resource inResource);

    /**
     * Deletes resources and updates the versions of the groups they belonged to.
     *
     * @param inResources the resources
     */
    void deleteResourceAndUpdateRelatedGroupVersions(@NotNull List<Resource> inResources);

    /**
     * Deletes resource groups.
     *
     * @param inResourceGroups the resource groups
     */
    void deleteResourceGroups(@NotNull List<ResourceGroup> inResourceGroups);

    /**
     * @param inEntityType the entity type
     * @param inGkey the entity gkey
     * @return the process ids of the active workflows of the entity, newest first
     */
    @NotNull
    List<Serializable> lookupActiveWorkflowInstancesBy(@NotNull String inEntityType, @NotNull Serializable inGkey);

    /**
     * @param inEntityType the entity type
     * @param inGkey the entity gkey
     * @param inProcessName the process name
     * @return the process ids of the named active workflows of the entity, newest first
     */
    @NotNull
    List<Serializable> lookupNamedWorkflowInstancesBy(@NotNull String inEntityType, @NotNull Serializable inGkey, @Nullable String inProcessName);

    /**
     * @param inWpi the workflow process instance
     * @return whether the process is complete
     */
    boolean verifyWorkflowProcessIsComplete(@NotNull WorkflowProcessInstance inWpi);

    /**
     * @param inProcessIds the process ids
     * @return whether all the processes are active
     */
    boolean verifyWorkflowProcessesAreActive(@NotNull List<Long> inProcessIds);

    /**
     * @param inProcessIds the process ids
     * @return the negation of {@link #verifyWorkflowProcessesAreActive(List)}
     */
    boolean verifyWorkflowProcessesAreComplete(@NotNull List<Long> inProcessIds);

    /**
     * Compiles the resources of a group and stores the result.
     *
     * @param inResourceGroup the resource group
     * @param inUserId the user compiling
     * @return the compiled resource; a failure to compile is thrown
     */
    CompiledResource compileResourcesFor(@NotNull ResourceGroup inResourceGroup, @NotNull String inUserId);

    /**
     * Starts a workflow process.
     *
     * @param inResourceGroup the resource group holding the process
     * @param inProcessName the process name
     * @param inParams the process parameters
     * @return the process id
     */
    Serializable startProcessInstance(@NotNull ResourceGroup inResourceGroup, @NotNull String inProcessName, @NotNull Map<String, Object> inParams);
}
