package com.talbero.workflow.portal.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs business rules for callers; the bean "businessRuleBizFacade".
 */
public interface IBusinessRuleBizFacade extends IWorkflowAndBusinessRuleBizFacade {

    /**
     * Runs the rules of the resource group in the user's effective scope; never throws, failures
     * go to the collector.
     *
     * @param inUserContext the user context
     * @param inMessageCollector receives the errors
     * @param inResources the resources naming the group
     * @param inFacts the facts
     * @param inGlobalMap globals to set before the run; may be null
     */
    void execute(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull IResources inResources,
                 @NotNull List<Object> inFacts, @Nullable Map<String, Object> inGlobalMap);
}
