package com.talbero.workflow.portal.api;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maintains workflow resources and groups and runs workflow processes for callers; the bean
 * "workflowBizFacade". Failures go to the message collector.
 */
public interface IWorkflowBizFacade extends IWorkflowAndBusinessRuleBizFacade {

    /**
     * Creates (null gkey) or updates a resource group from field changes.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEntityGkey the group's gkey, or null to create one
     * @param inOutFieldChanges the field changes
     */
    void createOrUpdateResourceGroup(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                     @Nullable Serializable inEntityGkey, FieldChanges inOutFieldChanges);

    /**
     * Compiles the resources of resource groups.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inResourceGroupPrimaryKeys the groups' gkeys
     */
    void compileResourceGroupResources(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                       @NotNull Serializable[] inResourceGroupPrimaryKeys);

    /**
     * Creates (null gkey) or updates a resource from field changes.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEntityGkey the resource's gkey, or null to create one
     * @param inOutFieldChanges the field changes
     */
    void createOrUpdateResource(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                @Nullable Serializable inEntityGkey, FieldChanges inOutFieldChanges);

    /**
     * Deletes resources and updates the versions of the groups they belonged to.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inPrimaryKeys the resources' gkeys
     */
    void deleteResourceAndUpdateRelatedGroupVersions(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                     Serializable[] inPrimaryKeys);

    /**
     * Deletes resource groups.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inPrimaryKeys the groups' gkeys
     */
    void deleteResourceGroup(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                             Serializable[] inPrimaryKeys);

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEntityType the entity type
     * @param inGkey the entity gkey
     * @return the process ids of the active workflows of the entity, newest first
     */
    @NotNull
    List<Serializable> lookupActiveWorkflowInstancesBy(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                       @NotNull String inEntityType, @NotNull Serializable inGkey);

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEntityType the entity type
     * @param inGkey the entity gkey
     * @param inProcessName the process name
     * @return the process ids of the named active workflows of the entity, newest first
     */
    @NotNull
    List<Serializable> lookupNamedWorkflowInstancesBy(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                      @NotNull String inEntityType, @NotNull Serializable inGkey, String inProcessName);

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inProcessIds the process ids
     * @return whether all the processes are active
     */
    Boolean verifyWorkflowProcessesAreActive(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                             @NotNull List<Long> inProcessIds);

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inProcessIds the process ids
     * @return the negation of verifyWorkflowProcessesAreActive
     */
    Boolean verifyWorkflowProcessesAreComplete(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                               @NotNull List<Long> inProcessIds);

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEntityType the entity type
     * @param inEntityGkey the entity gkey
     * @param inProcessId the process id
     * @return whether a newer workflow process of the entity exists; null if that could not be
     * determined
     */
    Boolean isProcessInstanceSuperseded(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                        @NotNull String inEntityType, @NotNull Serializable inEntityGkey, @NotNull Serializable inProcessId);

    /**
     * Aborts a workflow process.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inProcessId the process id
     */
    void abortProcess(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Serializable inProcessId);

    /**
     * Sends an event to a workflow process.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEventType the event type the process waits for
     * @param inEvent the event
     * @param inProcessId the process id
     */
    void sendEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inEventType,
                   @NotNull IBusEvent inEvent, @NotNull Serializable inProcessId);

    /**
     * Starts a workflow process of the resource group in the user's effective scope.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inResources the resources naming the group
     * @param inProcessName the process name
     * @param inParams the process parameters
     * @return the process id, or null on failure
     */
    Serializable startProcessInstance(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                      @NotNull IResources inResources, @NotNull String inProcessName, @NotNull Map<String, Object> inParams);

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inEntityType the entity type
     * @param inEntityGkey the entity gkey
     * @return the active events of the entity's workflow processes
     */
    List<ValueHolder> getActiveWorkflowEvents(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                              @NotNull String inEntityType, @NotNull Serializable inEntityGkey);
}
