package com.talbero.workflow.business.api;

import org.drools.impl.KnowledgeBaseImpl;

/**
 * Marshals knowledge bases to bytes and back; the bean "workflowSessionMarshaller".
 */
public interface IWorkflowMarshaller extends IJbpmSessionMarshaller {

    /**
     * @param inKnowledgeBase the knowledge base to marshal
     * @return the marshalled knowledge base
     */
    byte[] marshallBase(KnowledgeBaseImpl inKnowledgeBase);
}
