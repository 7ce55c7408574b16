package com.talbero.workflow.portal.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /**
     * @param inUserContext the user context
     * @param inIResources the resources naming the group
     * @return the group of that name in the user's effective scope, or null if there is none
     */
    @Nullable
    ResourceGroup findEffectiveScopedResourceGroup(@NotNull UserContext inUserContext, @NotNull IResources inIResources);
}
