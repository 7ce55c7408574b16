/*
 * Declares navigation node ids for the workflow application, each obtained from the navigation id
 * factory by a key equal to its field name. The class is abstract and its constructor is private,
 * so it cannot be instantiated and only serves as a holder of constants.
 */
package com.talbero.workflow.ulc.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

public abstract class WorkflowNavigationNodes {
    private WorkflowNavigationNodes() {}

    /**
     * The application node and the workflow node below are looked up by different keys, so they
     * are distinct ids.
     */
    public static final NavigationId NODE_WORKFLOW_APP = NavigationId.getInstance("NODE_WORKFLOW_APP");
    public static final NavigationId NODE_WORKFLOW = NavigationId.getInstance("NODE_WORKFLOW");
    // Below are the node Ids under Reference data -> Workflow
    public static final NavigationId NODE_REFERENCE_DATA_WORKFLOW = NavigationId.getInstance("NODE_REFERENCE_DATA_WORKFLOW");
    public static final NavigationId NODE_REFERENCE_LOCATIONS = NavigationId.getInstance("NODE_REFERENCE_LOCATIONS");
    public static final NavigationId NODE_DATABASE = NavigationId.getInstance("NODE_DATABASE");
    public static final NavigationId NODE_WORKFLOW_FORMS = NavigationId.getInstance("NODE_WORKFLOW_FORMS");
    public static final NavigationId NODE_ULC_FOOS = NavigationId.getInstance("NODE_ULC_FOOS");
    public static final NavigationId NODE_RESOURCE = NavigationId.getInstance("NODE_RESOURCE");
    public static final NavigationId NODE_RESOURCE_GROUP = NavigationId.getInstance("NODE_RESOURCE_GROUP");

}
