/*
 * Sits in front of the knowledge-base cache and fills it lazily when a lookup misses.
 * ResourceGroup misses go through populateCacheOnDemand, which reuses the group's latest compiled
 * resource, rebuilding its knowledge base from stored bytes or recompiling the group when that
 * fails, and compiles and saves a new one when none exists. IResources misses build a knowledge
 * base straight from the resources. Lookup failures are logged and give null rather than an
 * exception. clearCache and isCacheEmpty only work when the wrapped cache is the concrete
 * map-based implementation.
 */
package com.talbero.workflow.business;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.util.JbpmUtils;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JbpmCompiledResourcesCacheManagerImpl implements
		IJbpmCompiledResourcesCacheManager
{
	/**
	 * All reads and writes go through this cache; the manager keeps no state of its own besides
	 * it.
	 */
	private final IJbpmCompiledResourcesCache _cache;

	public JbpmCompiledResourcesCacheManagerImpl(@NotNull IJbpmCompiledResourcesCache inCache)
	{
		_cache = inCache;
	}

    @NotNull
    @Override
    public KnowledgeBase createKnowledgeBaseCopy(@NotNull ResourceGroup inResourceGroup) {
        // On a hit the cache unmarshals a fresh instance; on a miss the group is compiled as the
        // system user and the returned instance is the same one just placed in the cache.
        KnowledgeBase kb = _cache.createKnowledgeBaseCopy(inResourceGroup.getDigest());
        if(kb == null){
            // nothing cached yet for this resource group, so compile the resources on demand
            CompiledResource cr = inResourceGroup.compileResources(
                    UserContextUtils.getSystemUserContext().getUserId());

            assert(cr.getKnowledgeBase() != null);
            _cache.put(inResourceGroup, cr);
            kb = cr.getKnowledgeBase();
        }
        return kb;
    }

    @NotNull
    @Override
    public KnowledgeBase createKnowledgeBaseCopy(@NotNull IResources inResources) {
        // Like the ResourceGroup form: a cache hit gives an unmarshaled copy, while a miss builds,
        // caches and returns the same instance.
        KnowledgeBase kb = _cache.createKnowledgeBaseCopy(inResources.getDigest());
        if(kb == null){
            kb = JbpmUtils.createKnowledgeBaseFrom(inResources);
            _cache.put(inResources, kb);
        }
        return kb;
    }

    @Override
    public Long getCompiledResourceGkeyFor(@NotNull ResourceGroup inResourceGroup) {
        Long crGkey = _cache.getCompiledResourceGkeyFor(inResourceGroup);
        // A null gkey means nothing is cached for this digest; after populating, the value can
        // still be null if population failed and was only logged.
        if(crGkey == null){
            // effect a cache update
            populateCacheOnDemand(inResourceGroup);
            crGkey = _cache.getCompiledResourceGkeyFor(inResourceGroup);
        }
        return crGkey;
    }

    /**
	 * Gets the knowledge base for the specified resources, creating and caching it when absent.
	 * Returns null if it could not be created.
	 */
	@Override
	@Nullable
	public KnowledgeBase getKnowledgeBaseFor(@NotNull IResources inResources)
    {
		KnowledgeBase kbase = _cache.getKnowledgeBaseFor(inResources);

        // lazy load a kb into the cache
        if(kbase == null){
            try
            {
                // Any exception while building is caught below, leaving kbase null, which callers
                // such as the rule manager must treat as a failure.
                kbase = JbpmUtils.createKnowledgeBaseFrom(inResources);
                _cache.put(inResources, kbase);
            }
            catch(Exception inEx)
            {
                LOGGER.error(
                        "Failed to get any knowledge base for " + inResources + ", returning null. (" + inEx.getLocalizedMessage() + "). Please ensure that the resource(s) for this knowledge base were compiled successfully during system startup.",
                        inEx
                );
            }
        }

		return kbase;
	}

	/**
	 * Gets the knowledge base for the specified resource group, populating the cache when absent.
	 */
	@Override
	public KnowledgeBase getKnowledgeBaseFor(@NotNull ResourceGroup inResourceGroup)
	{
		KnowledgeBase kbase = _cache.getKnowledgeBaseFor(inResourceGroup);

        // lazy load a kb into the cache
        if(kbase == null){
            // populateCacheOnDemand swallows its own errors, so this second lookup is what decides
            // the result and may still be null.
            populateCacheOnDemand(inResourceGroup);
            kbase = _cache.getKnowledgeBaseFor(inResourceGroup);
        }
        
		return kbase;
	}

	/**
	 * Puts the specified key and value into the cache. The previous value associated with the key will be overwritten.
	 * 
	 * @param inResourcesGroup
	 * @param inCompiledResource
	 */
	@Override
	public void put(@NotNull ResourceGroup inResourcesGroup, @NotNull CompiledResource inCompiledResource)
	{
        _cache.put(inResourcesGroup, inCompiledResource);
	}

	/**
	 * Effects the actual cache update for the given resource group, reusing the latest
	 * compiled resource where possible and compiling the resources otherwise.
	 * Failures are logged, not thrown.
	 * @param inResourcesGroup
	 */
	private void populateCacheOnDemand(@NotNull ResourceGroup inResourcesGroup){
        // At TRACE the logged exception records the calling stack, showing which lookup triggered
        // the load.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("entering populateCacheOnDemand " + inResourcesGroup);
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("printing stack trace for diagnostics", new Exception());
            }
        }
        try{
            CompiledResource compiledResource = inResourcesGroup
                    .getLatestCompiledResourceInstance();

            // No compiled resource has been stored for this group yet, so compile one now.
            if(compiledResource == null){
                LOGGER.warn("No CompiledResource instances were found for " +
                        inResourcesGroup + ", compiling & setting in the cache");

                CompiledResource cr = inResourcesGroup
                        .compileResources(UserContextUtils.getSystemUserContext().getUserId());

                // a newly compiled resource may not have been saved yet
                if(cr.getCrGkey() == null)
                {
                    // A fresh compiled resource has no gkey until saved; saving gives it one, so
                    // the cache entry is keyed under a real gkey.
                    HibernateApi.getInstance().save(cr);
                }
                
                assert(cr.getKnowledgeBase() != null);

                put(inResourcesGroup, cr);

            }else if(!ensureKnowledgeBaseSetFor(compiledResource)){
                // the stored data gave no KB, so recompile the resource group
                // to make sure that some KB is present in the cache
                LOGGER.info(
                        "Failed to get or created a KB for CompiledResource " +
                                compiledResource + "; recompile will be attempted in order to guarantee " +
                                "that some KB is present in the cache for the RG " +
                                "(though this could represent different resources since the versions are different) ...");
                // Builds from the group's current resources, which may differ from what the stored
                // compiled resource held; the new bytes overwrite its data.
                KnowledgeBase knowledgeBase = JbpmUtils.getKnowledgeBaseFor(inResourcesGroup);
                byte[] bytes = JbpmUtils.getMarshaledKnowledgeBaseFor(knowledgeBase);
                // A zero-length result is only logged; the empty bytes and knowledge base are
                // still stored and cached.
                if (bytes.length == 0) LOGGER.error("marshaled knowledge base with length 0: " + compiledResource + ", " + inResourcesGroup);
                compiledResource.setCrCompiledResourceData(bytes);
                compiledResource.setKnowledgeBase(knowledgeBase);
                assert(compiledResource.getKnowledgeBase() != null);

                LOGGER.info("populating node cache for resource group " + inResourcesGroup +
                        " and compiled resources " + compiledResource);
                put(inResourcesGroup, compiledResource);
            }else{
                LOGGER.info("got or created a KB for " +
                        "CompiledResource " + compiledResource +
                        ", re-setting in the cache");
                put(inResourcesGroup, compiledResource);
            }
        }catch(Exception e){
            LOGGER.error(
                    "Failed to populate cache on demand for resource group :: digest = " +
                    inResourcesGroup.getDigest() + " (" + e.getLocalizedMessage() + "). " +
                    "Please ensure that the resource(s) for this knowledge base were " +
                    "compiled successfully during system startup.",
                    e
            );
        }
	}

    /**
     * Rebuilds a missing knowledge base from the stored compiled bytes and reports whether one is
     * now set; an existing knowledge base is left unchanged.
     */
    private boolean ensureKnowledgeBaseSetFor(@NotNull CompiledResource inCompiledResource){
        KnowledgeBase knowledgeBase = inCompiledResource.getKnowledgeBase();
        if(knowledgeBase == null){
            LOGGER.info(
                    "CompiledResource " + inCompiledResource +
                    " had no KB set, attempting to re-create...");
            inCompiledResource.setKnowledgeBase(
                    JbpmUtils.getKnowledgeBaseFor(inCompiledResource.getCrCompiledResourceData())
            );
        }
        return inCompiledResource.getKnowledgeBase() != null;
    }

	/**
	 * Used by the system resource loader before reloading; any other cache implementation throws
	 * UnsupportedOperationException instead of being silently ignored.
	 */
	void clearCache(){
		if(_cache instanceof JbpmCompiledResourcesCacheImpl){
			((JbpmCompiledResourcesCacheImpl) _cache).clear();
		}else{
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Has the same restriction as clearCache: only the concrete map-based cache can answer, and
	 * any other implementation throws.
	 */
	boolean isCacheEmpty(){
		if(_cache instanceof JbpmCompiledResourcesCacheImpl){
			return ((JbpmCompiledResourcesCacheImpl) _cache).isEmpty();
		}else{
			throw new UnsupportedOperationException();
		}
	}
	
	private static final Logger LOGGER = Logger.getLogger(JbpmCompiledResourcesCacheManagerImpl.class);
}
