/*
 * Runs a list of facts, plus optional named globals, through a stateless rule session built from a
 * cached knowledge base. Both public execute methods fetch the knowledge base from the cache
 * manager, by IResources or by ResourceGroup, and meet in one private execute. That method marks
 * the knowledge base as in use in a shared concurrent map. A caller that finds it already marked
 * runs against a fresh copy instead of the shared instance. Any failure while running the session
 * is rethrown as a workflow "cannot fire rule" failure.
 */
package com.talbero.workflow.business;

import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IBusinessRuleManager;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.runtime.StatelessKnowledgeSession;
import org.jetbrains.annotations.NotNull;

/**
 * JBPM based IBusinessRuleManager PEA which executes rules
 * 
 * 
 */
public class JbpmBusinessRuleManagerPea implements IBusinessRuleManager
{
    /**
     * Both collaborators are kept for the object's lifetime: the cache manager supplies and copies
     * knowledge bases, and the factory turns each one into a stateless session.
     */
    public JbpmBusinessRuleManagerPea(@NotNull IJbpmCompiledResourcesCacheManager inCacheManager, @NotNull JbpmKnowledgeSessionFactory inKnowledgeSessionFactory)
    {
        _knowledgeSessionFactory = inKnowledgeSessionFactory;
        _cacheManager = inCacheManager;
    }

    /**
     * Executes the specified facts against the rules in the given IResources
     * object.
     * 
     * @param inResources - an object that models the rules to be executed
     * @param inFacts - a list of facts; can be pojos, or includes global objects
     */
    @Override
    public void execute(@NotNull IResources inResources, @NotNull List<Object> inFacts, Map<String, Object> inGlobalMap)
    {
        // The manager's IResources lookup returns null when it cannot build a knowledge base; the
        // private execute turns that null into a failure.
        execute(_cacheManager.getKnowledgeBaseFor(inResources), inFacts, inGlobalMap, inResources);
    }

    @Override
    public void execute(@NotNull ResourceGroup inResourceGroup, @NotNull List<Object> inFacts, Map<String, Object> inGlobalMap) {
        execute(_cacheManager.getKnowledgeBaseFor(inResourceGroup), inFacts, inGlobalMap, inResourceGroup);
    }

    private void execute(@NotNull KnowledgeBase inKnowledgeBase, @NotNull List<Object> inFacts,
            Map<String, Object> inGlobalMap, Object inResources){
        // Reached when the cache manager could neither find nor build a knowledge base for the
        // given resources.
        if(inKnowledgeBase == null)
        {
            throw BizFailure.create("Knowledge base to use for rule execution was null");
        }

        // Keyed by identity, not equals, so only the very same instance counts as in use; two
        // instances that share an identity hash would make the second caller take a copy.
        Integer key = System.identityHashCode(inKnowledgeBase);
        // putIfAbsent is atomic, so of two threads racing on one knowledge base exactly one gets
        // null back and becomes the owner; the other sees it in use.
        boolean alreadyInUse = (_knowledgeBaseInUse.putIfAbsent(key, inKnowledgeBase) != null);
        try
        {
            if(alreadyInUse)
            {
                // The copy is used for this call only; the shared instance stays marked by its
                // owner.
                inKnowledgeBase = copyKnowledgeBaseOnDemand(inResources);
            }
            innerExecute(inKnowledgeBase, inFacts, inGlobalMap);
        }
        finally
        {
            // only the caller that marked the knowledge base as in use releases it
            if(!alreadyInUse)
            {
                // Releasing here, in finally, clears the mark even when rule execution throws, so
                // later callers can use the shared instance again.
                _knowledgeBaseInUse.remove(key);
            }
        }
    }

    /**
     * Asks the cache manager for a separate knowledge base for the same digest; any argument that
     * is neither IResources nor ResourceGroup leaves both kbase and digest null.
     */
    private KnowledgeBase copyKnowledgeBaseOnDemand(Object inResources){
        long mark = System.nanoTime();

        KnowledgeBase kbase = null;
        String digest = null;
        if (inResources instanceof IResources){
            kbase = _cacheManager.createKnowledgeBaseCopy((IResources) inResources);
            digest = ((IResources)inResources).getDigest();
        }else if(inResources instanceof ResourceGroup){
            kbase = _cacheManager.createKnowledgeBaseCopy((ResourceGroup)inResources);
            digest = ((ResourceGroup)inResources).getDigest();
        }

        // Logged at WARN with the time taken in milliseconds, so every copy, which happens only
        // under concurrent use, shows up in the logs.
        long elapsedNanos = System.nanoTime() - mark;
        LOGGER.warn("copying knowledge base: " + digest +
                " elapsed time " + TimeUnit.NANOSECONDS.toMillis(elapsedNanos) + "ms");
        return kbase;
    }

    private void innerExecute(KnowledgeBase inKnowledgeBase, @NotNull List<Object> inFacts,
                              Map<String, Object> inGlobalMap) {
        StatelessKnowledgeSession statelessKnowledgeSession = null;
        try {
            statelessKnowledgeSession = _knowledgeSessionFactory
                    .getStatelessSession(inKnowledgeBase);
            // Globals are optional; a null map just runs the facts with no globals set.
            if (inGlobalMap != null) {
                for (Map.Entry<String, Object> globalObject : inGlobalMap
                        .entrySet()) {
                    statelessKnowledgeSession.setGlobal(globalObject.getKey(),
                            globalObject.getValue());
                }
            }
            statelessKnowledgeSession.execute(inFacts);


        } catch (Exception e) {
            LOGGER.debug("Exception executing rules with : KnowledgeBase = " + inKnowledgeBase
                    + " : facts = " + inFacts
                    + " map = " + inGlobalMap
                    + " : session = " + statelessKnowledgeSession
                    + " : session factory = " + _knowledgeSessionFactory);
            // The debug line above holds the session details; the thrown failure only carries the
            // message key and the cause.
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_FIRE_RULE, e);
        }
    }

    /**
     * Holds only the knowledge bases currently being executed by their owning caller; entries are
     * removed as each owner finishes.
     */
    private final ConcurrentHashMap<Integer, KnowledgeBase> _knowledgeBaseInUse =
            new ConcurrentHashMap<Integer, KnowledgeBase>();
    private final JbpmKnowledgeSessionFactory _knowledgeSessionFactory;
    private final IJbpmCompiledResourcesCacheManager _cacheManager;

    private static final Logger LOGGER = Logger.getLogger(JbpmBusinessRuleManagerPea.class);
}
