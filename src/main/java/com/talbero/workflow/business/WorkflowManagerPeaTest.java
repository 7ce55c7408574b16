/*
 * Test subclass of WorkflowManagerPea that adds no behaviour and passes its cache manager and
 * session factory unchanged to the parent.
 */
package com.talbero.workflow.business;

import org.jetbrains.annotations.NotNull;

/**
 * PEA Workflow Manager for testing
 *
 */
public  class WorkflowManagerPeaTest extends WorkflowManagerPea {
    public WorkflowManagerPeaTest(@NotNull IJbpmCompiledResourcesCacheManager inCacheManager, @NotNull JbpmJpaKnowledgeSessionFactory inKnowledgeSessionFactory) {
        super(inCacheManager, inKnowledgeSessionFactory);
    }
}
