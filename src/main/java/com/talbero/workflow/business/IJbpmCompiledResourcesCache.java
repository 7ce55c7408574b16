package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;

import org.drools.KnowledgeBase;
import org.jetbrains.annotations.NotNull;

/**
 * In-memory cache of knowledge bases, keyed by the digest of their resources.
 */
public interface IJbpmCompiledResourcesCache {

    /**
     * @param inResourceGroup the resource group
     * @return the cached knowledge base of the group, or null
     */
    KnowledgeBase getKnowledgeBaseFor(@NotNull ResourceGroup inResourceGroup);

    /**
     * @param inResources the resources
     * @return the cached knowledge base of the resources, or null
     */
    KnowledgeBase getKnowledgeBaseFor(@NotNull IResources inResources);

    /**
     * @param inResourceDigest the digest of the resources
     * @return a new knowledge base built from the cached compiled data, or null
     */
    KnowledgeBase createKnowledgeBaseCopy(@NotNull String inResourceDigest);

    /**
     * @param inResourceGroup the resource group
     * @return the gkey of the cached compiled resource of the group, or null
     */
    Long getCompiledResourceGkeyFor(@NotNull ResourceGroup inResourceGroup);

    /**
     * Caches the compiled resource of a group, replacing any earlier entry.
     *
     * @param inResourceGroup the resource group
     * @param inCompiledResource its compiled resource
     */
    void put(@NotNull ResourceGroup inResourceGroup, @NotNull CompiledResource inCompiledResource);

    /**
     * Caches the knowledge base of resources, replacing any earlier entry.
     *
     * @param inResources the resources
     * @param inKnowledgeBase their knowledge base
     */
    void put(@NotNull IResources inResources, @NotNull KnowledgeBase inKnowledgeBase);
}
