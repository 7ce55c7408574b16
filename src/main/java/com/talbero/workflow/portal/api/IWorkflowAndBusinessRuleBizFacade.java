package com.talbero.workflow.portal.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.message.MessageCollector;

/**
 * Resource group look-ups shared by the workflow and the business rule facades.
 */
public interface IWorkflowAndBusinessRuleBizFacade {

    /**
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @return a query of the resource groups viewable in the user's broadest allowed scope
     */
    DomainQuery getResourceGroupQueryForBroadestViewableScope(UserContext inUserContext, MessageCollector inMessageCollector);
}
