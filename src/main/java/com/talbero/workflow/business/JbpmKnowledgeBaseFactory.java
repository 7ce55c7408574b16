package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IJbpmKnowledgeBaseFactory;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Builds a knowledge base from the packages of its knowledge builder factory.
 */
public class JbpmKnowledgeBaseFactory implements IJbpmKnowledgeBaseFactory {

    public void setKnowledgeBuilderFactory(@NotNull JbpmKnowledgeBuilderClasspathFactory inKnowledgeBuilderFactory) {
        _knowledgeBuilderFactory = inKnowledgeBuilderFactory;
    }

    /**
     * @return a new knowledge base holding the compiled packages
     */
    @Override
    public KnowledgeBase getKnowledgeBase() {
        KnowledgeBase knowledgeBase = KnowledgeBaseFactory.newKnowledgeBase();
        knowledgeBase.addKnowledgePackages(_knowledgeBuilderFactory.getKnowledgeBuilder().getKnowledgePackages());
        return knowledgeBase;
    }

    private JbpmKnowledgeBuilderClasspathFactory _knowledgeBuilderFactory;
}
