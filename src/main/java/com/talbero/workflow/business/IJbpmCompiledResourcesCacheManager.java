package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;

import org.drools.KnowledgeBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fronts the compiled resources cache and fills it on demand; the bean
 * "compiledResourcesCacheManager".
 */
public interface IJbpmCompiledResourcesCacheManager {

    /**
     * @param inResourceGroup the resource group
     * @return a new knowledge base for the group
     */
    @NotNull
    KnowledgeBase createKnowledgeBaseCopy(@NotNull ResourceGroup inResourceGroup);

    /**
     * @param inResources the resources
     * @return a new knowledge base for the resources
     */
    @NotNull
    KnowledgeBase createKnowledgeBaseCopy(@NotNull IResources inResources);

    /**
     * @param inResourceGroup the resource group
     * @return the gkey of the compiled resource of the group
     */
    Long getCompiledResourceGkeyFor(@NotNull ResourceGroup inResourceGroup);

    /**
     * @param inResources the resources
     * @return the knowledge base of the resources, built and cached when absent; null if none
     * could be built
     */
    @Nullable
    KnowledgeBase getKnowledgeBaseFor(@NotNull IResources inResources);

    /**
     * @param inResourceGroup the resource group
     * @return the knowledge base of the group, cached when absent; null if none could be built
     */
    KnowledgeBase getKnowledgeBaseFor(@NotNull ResourceGroup inResourceGroup);

    /**
     * Caches the compiled resource of a group, replacing any earlier entry.
     *
     * @param inResourceGroup the resource group
     * @param inCompiledResource its compiled resource
     */
    void put(@NotNull ResourceGroup inResourceGroup, @NotNull CompiledResource inCompiledResource);
}
