/*
 * Holds user action constants for the workflow portal; the private constructor keeps the class
 * from being instantiated.
 */
package com.talbero.workflow.presentation.util;

import com.talbero.framework.presentation.util.UserAction;

/**
 * UserActions that are used in portal
 */
public abstract class WorkflowUserActions {
    private WorkflowUserActions() {}
  
    public static final UserAction COMPILE_RESOURCE_GROUP_RESOURCES = UserAction.valueOf("COMPILE_RESOURCE_GROUP_RESOURCES");
}
