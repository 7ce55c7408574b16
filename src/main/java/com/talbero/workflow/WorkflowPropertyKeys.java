package com.talbero.workflow;

import com.talbero.framework.util.internationalization.PropertyKey;

/**
 * Message keys of the workflow module; each key string equals its constant name.
 */
public final class WorkflowPropertyKeys {

    private WorkflowPropertyKeys() {
    }

    /** A system-provided resource group cannot be deleted. */
    public static final PropertyKey CANNOT_DELETE_WFRG_AS_IT_SYSTEM_PROVIDED = PropertyKey.valueOf("CANNOT_DELETE_WFRG_AS_IT_SYSTEM_PROVIDED");
    /** A system-provided resource cannot be deleted. */
    public static final PropertyKey CANNOT_DELETE_WFR_AS_IT_SYSTEM_PROVIDED = PropertyKey.valueOf("CANNOT_DELETE_WFR_AS_IT_SYSTEM_PROVIDED");
    /** Sending an event deadlocked; parameters: event, workflow process instance. */
    public static final PropertyKey DEADLOCKED = PropertyKey.valueOf("DEADLOCKED");
    /** A resource group of that name exists already; parameter: name. */
    public static final PropertyKey DUPLICATE_RESOURCE_GROUP_WITH_NAME = PropertyKey.valueOf("DUPLICATE_RESOURCE_GROUP_WITH_NAME");
    /** A resource of that name exists already; parameter: name. */
    public static final PropertyKey DUPLICATE_RESOURCE_WITH_NAME = PropertyKey.valueOf("DUPLICATE_RESOURCE_WITH_NAME");
    /** The resource group lies outside the user's scope. */
    public static final PropertyKey ERROR_WFRG_OUT_OF_SCOPE = PropertyKey.valueOf("ERROR_WFRG_OUT_OF_SCOPE");
    /** Title of the "not available" dialog. */
    public static final PropertyKey NOT_AVAILABLE = PropertyKey.valueOf("NOT_AVAILABLE");
    /** The function is not available on this client platform. */
    public static final PropertyKey NOT_AVAILABLE_ON_THIS_PLATFORM = PropertyKey.valueOf("NOT_AVAILABLE_ON_THIS_PLATFORM");
    /** Sending an event left the stored process instance unchanged; parameters: event, workflow process instance. */
    public static final PropertyKey PROCESS_INSTANCE_BYTES_NOT_CHANGED = PropertyKey.valueOf("PROCESS_INSTANCE_BYTES_NOT_CHANGED");
    /** No resource group of that name in the effective scope; parameter: group name. */
    public static final PropertyKey RESOURCE_GROUP_NOT_FOUND = PropertyKey.valueOf("RESOURCE_GROUP_NOT_FOUND");
    /** Message shown after resource groups were compiled. */
    public static final PropertyKey RESOURCE_GROUP_RESOURCES_COMPILED_MSG = PropertyKey.valueOf("RESOURCE_GROUP_RESOURCES_COMPILED_MSG");
    /** Title of the message shown after resource groups were compiled. */
    public static final PropertyKey RESOURCE_GROUP_RESOURCES_COMPILED_TITLE = PropertyKey.valueOf("RESOURCE_GROUP_RESOURCES_COMPILED_TITLE");
    /** The stored process state is stale; parameters: event, workflow process instance. */
    public static final PropertyKey STALE_PROCESS_STATE = PropertyKey.valueOf("STALE_PROCESS_STATE");
    /** A process could not be aborted; parameter: workflow process instance. */
    public static final PropertyKey WORKFLOW_CANNOT_ABORT_PROCESS = PropertyKey.valueOf("WORKFLOW_CANNOT_ABORT_PROCESS");
    /** A workflow task could not be completed. */
    public static final PropertyKey WORKFLOW_CANNOT_COMPLETE_TASK = PropertyKey.valueOf("WORKFLOW_CANNOT_COMPLETE_TASK");
    /** Rules could not be fired. */
    public static final PropertyKey WORKFLOW_CANNOT_FIRE_RULE = PropertyKey.valueOf("WORKFLOW_CANNOT_FIRE_RULE");
    /** A knowledge session could not be obtained; optional parameter: detail. */
    public static final PropertyKey WORKFLOW_CANNOT_GET_A_SESSION = PropertyKey.valueOf("WORKFLOW_CANNOT_GET_A_SESSION");
    /** A resource definition could not be loaded into the database. */
    public static final PropertyKey WORKFLOW_CANNOT_LOAD_RESOURCE_DEFINITION_INTO_DATABASE = PropertyKey.valueOf("WORKFLOW_CANNOT_LOAD_RESOURCE_DEFINITION_INTO_DATABASE");
    /** The resources of a group could not be parsed; parameters: group name, errors. */
    public static final PropertyKey WORKFLOW_CANNOT_PARSE_RESOURCES = PropertyKey.valueOf("WORKFLOW_CANNOT_PARSE_RESOURCES");
    /** An event could not be sent; parameters: event, workflow process instance. */
    public static final PropertyKey WORKFLOW_CANNOT_SEND_EVENT = PropertyKey.valueOf("WORKFLOW_CANNOT_SEND_EVENT");
    /** The process does not support the event; parameters: event, workflow process instance. */
    public static final PropertyKey WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT = PropertyKey.valueOf("WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT");
    /** A process instance could not be started; parameter: process name. */
    public static final PropertyKey WORKFLOW_CANNOT_START_PROCESS_INSTANCE = PropertyKey.valueOf("WORKFLOW_CANNOT_START_PROCESS_INSTANCE");
    /** The process did not process the event; parameters: event, workflow process instance, detail. */
    public static final PropertyKey WORKFLOW_DID_NOT_PROCESS_EVENT = PropertyKey.valueOf("WORKFLOW_DID_NOT_PROCESS_EVENT");
    /** A resource belonging to several groups cannot be deleted; parameters: resource gkey, group gkeys. */
    public static final PropertyKey WORKFLOW_WFRG_CANNOT_BE_DELETED_ASSOCIATED_TO_MANY_GROUPS = PropertyKey.valueOf("WORKFLOW_WFRG_CANNOT_BE_DELETED_ASSOCIATED_TO_MANY_GROUPS");
}
