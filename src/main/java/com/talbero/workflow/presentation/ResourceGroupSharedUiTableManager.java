/*
 * Lists resource groups through the workflow facade's query for the user's broadest viewable
 * scope. It narrows the base security grant when the user's scope is not supported, and routes
 * delete through a resource-group-specific form command.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.persistence.scope.IScopedEntityBizFacade;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.util.FrameworkUserActions;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;
import com.talbero.workflow.presentation.ui.command.ResourceGroupShowDeleteFormCommand;

import java.util.Map;

/**
 * A shared UI table manager used for Resource Group.
 */
public class ResourceGroupSharedUiTableManager extends DefaultSharedUiTableManager {

    @Override
    public DomainQuery createQuery() {
        IWorkflowBizFacade facade = (IWorkflowBizFacade)PortalApplicationContext.getBean("workflowBizFacade");
        MessageCollector collector = MessageCollectorFactory.createMessageCollector();
        DomainQuery dq = facade.getResourceGroupQueryForBroadestViewableScope(FrameworkPresentationUtils.getUserContext(),collector);
        // Any facade error is raised as an exception, so no query is returned in that case.
        if (collector.hasError()) {
            throw new MessageCollectorWrapperException(collector);
        }
        return dq;
    }

    @Override
    public boolean isGrantedBySecurity(UserAction inAction) {
        // The base grant can only be narrowed here: a denied action stays denied, and the scope
        // facade is consulted only when the base grant allows the action.
        boolean allowedBySecurity = super.isGrantedBySecurity(inAction);
        UserContext usercontext = FrameworkPresentationUtils.getUserContext();

        // Deny Create, Update and Delete when the user's scope is not supported.
        if(allowedBySecurity) {
            IScopedEntityBizFacade facade = (IScopedEntityBizFacade)PortalApplicationContext.getBean("scopedEntityBizFacade");
            MessageCollector collector = MessageCollectorFactory.createMessageCollector();
            if(!facade.isUserScopeSupported(usercontext,collector)) {
                // Example: with an unsupported user scope, CREATE, UPDATE and DELETE become false,
                // while any other action keeps its base result.
                if (FrameworkUserActions.CREATE == inAction ||
                        FrameworkUserActions.UPDATE == inAction ||
                        FrameworkUserActions.DELETE == inAction) {
                    allowedBySecurity = false;
                }
            }
        }
        return allowedBySecurity;
    }


	@Override
	protected IEntityCommand getEntityDeleteCommand(String inFormId, Map inArgs) {
		// Deleting from the table uses a resource group show-delete-form command for the given
		// form id instead of the default delete command; the extra arguments are not used.
		return new ResourceGroupShowDeleteFormCommand(inFormId);
	}

}
