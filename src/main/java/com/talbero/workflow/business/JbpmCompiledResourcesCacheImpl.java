/*
 * Keeps compiled knowledge bases in memory, keyed by resource digest, next to their marshaled byte
 * form so independent copies can be rebuilt on request. Each digest maps to an inner map from
 * compiled-resource gkey to an entry; put always replaces the whole inner map, so after any put a
 * digest has exactly one entry. Entries from a ResourceGroup carry the compiled resource's gkey,
 * while entries from IResources use -1. Lookups, copies and gkey queries all read that single
 * entry.
 */
package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.util.JbpmUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.jetbrains.annotations.NotNull;

/**
 * Caches KnowledgeBase instances together with their byte[] compiled resource,
 * keyed by resource digest, so that they can be re-used and copied on demand.
 *
 */
public class JbpmCompiledResourcesCacheImpl implements IJbpmCompiledResourcesCache
{

    @Override
    public KnowledgeBase getKnowledgeBaseFor(@NotNull ResourceGroup inResourceGroup) {
        CacheEntry e = getFirstEntryFor(inResourceGroup.getDigest());
        return e == null ? null : e._knowledgeBase;
    }

    @Override
    public KnowledgeBase getKnowledgeBaseFor(@NotNull IResources inResources) {
        CacheEntry e = getFirstEntryFor(inResources.getDigest());
        return e == null ? null : e._knowledgeBase;
    }

    @Override
    public KnowledgeBase createKnowledgeBaseCopy(@NotNull String inResourceDigest) {
        CacheEntry e = getFirstEntryFor(inResourceDigest);
        if(e != null){
            return JbpmUtils.getKnowledgeBaseFor(e._compiledResources);
        }
        return null;
    }

    @Override
    public Long getCompiledResourceGkeyFor(@NotNull ResourceGroup inResourceGroup) {
        Map<Long, CacheEntry> gkeyToKbase = _cache.get(inResourceGroup.getDigest());
        // Returns the gkey of the single entry written by the last put for this digest, which is
        // -1 if that put came from IResources.
        return gkeyToKbase == null ? null : gkeyToKbase.keySet().iterator().next();
    }

    @Override
    public void put(@NotNull ResourceGroup inResourceGroup, @NotNull CompiledResource inCompiledResource) {
        // The assert only runs with assertions enabled; otherwise a null knowledge base would be
        // cached as is.
        assert(inCompiledResource.getKnowledgeBase() != null);

        KnowledgeBase kbase = inCompiledResource.getKnowledgeBase();
        byte[] compiled = inCompiledResource.getCrCompiledResourceData();
        CacheEntry e = new CacheEntry(kbase, compiled);
        Map<Long, CacheEntry> gkeyToEntry = new ConcurrentHashMap<Long, CacheEntry>();
        gkeyToEntry.put(inCompiledResource.getCrGkey(), e);
        // Replaces any earlier inner map for this digest, dropping entries stored under other
        // gkeys.
        _cache.put(inResourceGroup.getDigest(), gkeyToEntry);
    }

    @Override
    public void put(@NotNull IResources inResources, @NotNull KnowledgeBase inKnowledgeBase) {
        // Marshals the knowledge base now so createKnowledgeBaseCopy can later unmarshal it into
        // an independent instance.
        byte[] compiledResource = JbpmUtils.getMarshaledKnowledgeBaseFor(inKnowledgeBase);
        CacheEntry e = new CacheEntry(inKnowledgeBase, compiledResource);
        Map<Long, CacheEntry> gkeyToEntry = new ConcurrentHashMap<Long, CacheEntry>();
        // -1 is a marker that these were added from IResources instead of a RG
        gkeyToEntry.put(-1L, e);
        _cache.put(inResources.getDigest(), gkeyToEntry);
    }

    void clear() {
        _cache.clear();
    }

    boolean isEmpty() {
        return _cache.isEmpty();
    }

    /**
     * Returns null both for an unknown digest and for a digest whose inner map is empty.
     */
    private CacheEntry getFirstEntryFor(String inResourceDigest){
        Map<Long, CacheEntry> map = _cache.get(inResourceDigest);
        if(map != null && !map.isEmpty()){
            return map.values().iterator().next();
        }
        return null;
    }

    /**
     * Pairs a live knowledge base with the bytes it was marshaled from or to; copies are built
     * from the bytes, not from the live instance.
     */
    static class CacheEntry {
        final KnowledgeBase _knowledgeBase;
        final byte[] _compiledResources;

        CacheEntry(KnowledgeBase inKnowledgeBase, byte[] inCompiledResources) {
            _knowledgeBase = inKnowledgeBase;
            _compiledResources = inCompiledResources;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(JbpmCompiledResourcesCacheImpl.class);
    /**
     * Concurrent maps at both levels let rule execution read while a reload clears or replaces
     * entries.
     */
    private Map<String, Map<Long, CacheEntry>> _cache =
            new ConcurrentHashMap<String, Map<Long, CacheEntry>>();
}
