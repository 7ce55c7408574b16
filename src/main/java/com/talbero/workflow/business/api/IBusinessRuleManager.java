package com.talbero.workflow.business.api;

import com.talbero.workflow.business.model.ResourceGroup;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs business rules (a stateless rule session) against facts.
 */
public interface IBusinessRuleManager {

    /**
     * Runs the rules of the given resources against the facts.
     *
     * @param inResources the rule resources
     * @param inFacts the facts to insert
     * @param inGlobalMap globals to set before the run; may be null
     */
    void execute(@NotNull IResources inResources, @NotNull List<Object> inFacts, @Nullable Map<String, Object> inGlobalMap);

    /**
     * Runs the rules of the given resource group against the facts.
     *
     * @param inResourceGroup the resource group holding the rules
     * @param inFacts the facts to insert
     * @param inGlobalMap globals to set before the run; may be null
     */
    void execute(@NotNull ResourceGroup inResourceGroup, @NotNull List<Object> inFacts, @Nullable Map<String, Object> inGlobalMap);
}
