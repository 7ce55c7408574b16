/*
 * Holds the navigation node ids of the Workflow web items as shared static constants. Each id is
 * created once, when the class loads, through NavigationId.getInstance with a string equal to its
 * constant name.
 */
package com.talbero.workflow.zk.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

/**
 * Declares the navigation node ids of the Workflow web items
 */
public abstract class WorkflowZkNavigationNodes {

    /**
     * The private constructor, together with abstract, keeps other classes from creating or
     * extending this holder of constants.
     */
    private WorkflowZkNavigationNodes() {
    }

    //ZK
    public static final NavigationId NODE_WORKFLOW_APP = NavigationId.getInstance("NODE_WORKFLOW_APP");
    public static final NavigationId NODE_WORKFLOW = NavigationId.getInstance("NODE_WORKFLOW");
    public static final NavigationId NODE_REFERENCE_DATA_WORKFLOW = NavigationId.getInstance("NODE_REFERENCE_DATA_WORKFLOW");
    public static final NavigationId NODE_REFERENCE_LOCATIONS = NavigationId.getInstance("NODE_REFERENCE_LOCATIONS");
    public static final NavigationId NODE_DATABASE = NavigationId.getInstance("NODE_DATABASE");

    public static final NavigationId NODE_WORKFLOW_FORMS = NavigationId.getInstance("NODE_WORKFLOW_FORMS");
    public static final NavigationId NODE_ZK_FOOS = NavigationId.getInstance("NODE_ZK_FOOS");

    /**
     * Resource nodes, named like the others, so a lookup by id string finds them.
     */
    public static final NavigationId NODE_RESOURCE = NavigationId.getInstance("NODE_RESOURCE");
    public static final NavigationId NODE_RESOURCE_GROUP = NavigationId.getInstance("NODE_RESOURCE_GROUP");
}
