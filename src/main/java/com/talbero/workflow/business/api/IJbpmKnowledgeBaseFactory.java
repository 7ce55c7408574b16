package com.talbero.workflow.business.api;

import org.drools.KnowledgeBase;

/**
 * Provides a knowledge base.
 */
public interface IJbpmKnowledgeBaseFactory {

    /**
     * @return the knowledge base built by this factory
     */
    KnowledgeBase getKnowledgeBase();
}
