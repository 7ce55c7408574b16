/*
 * Declares the workflow privilege constants, each obtained once from the privilege factory by a
 * key equal to its field name; the private constructor keeps the class from being instantiated.
 */
package com.talbero.workflow.security;

import com.talbero.security.authorization.IPrivilege;
import com.talbero.security.authorization.PrivilegeFactory;

public class WorkflowPrivs {
    private WorkflowPrivs() {}
    public static final IPrivilege WORKFLOW_CONFIGURE_NOTICE = PrivilegeFactory.valueOf("WORKFLOW_CONFIGURE_NOTICE");
    public static final IPrivilege WORKFLOW_VIEW = PrivilegeFactory.valueOf("WORKFLOW_VIEW");
    public static final IPrivilege WORKFLOW_EDIT = PrivilegeFactory.valueOf("WORKFLOW_EDIT");
    public static final IPrivilege WORKFLOW_DELETE = PrivilegeFactory.valueOf("WORKFLOW_DELETE");
    public static final IPrivilege WORKFLOW_ADD = PrivilegeFactory.valueOf("WORKFLOW_ADD");
    /**
     * Graphic workflow viewing has its own privilege, separate from plain WORKFLOW_VIEW.
     */
    public static final IPrivilege GRAPHIC_WORKFLOW_VIEW = PrivilegeFactory.valueOf("GRAPHIC_WORKFLOW_VIEW");
}
