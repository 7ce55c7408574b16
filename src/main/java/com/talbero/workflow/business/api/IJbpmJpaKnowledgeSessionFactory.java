package com.talbero.workflow.business.api;

import java.io.Serializable;

import javax.persistence.EntityManagerFactory;

import org.drools.KnowledgeBase;
import org.drools.runtime.StatefulKnowledgeSession;
import org.jetbrains.annotations.NotNull;
import org.springframework.orm.jpa.JpaTransactionManager;

/**
 * Creates knowledge sessions that are persisted through JPA and can be loaded again by id.
 */
public interface IJbpmJpaKnowledgeSessionFactory {

    /**
     * @param inKnowledgeBase the knowledge base of the session
     * @param inSessionId the id of the stored session
     * @return the session stored under that id
     */
    StatefulKnowledgeSession loadSession(KnowledgeBase inKnowledgeBase, @NotNull Serializable inSessionId);

    /**
     * @return the entity manager factory the sessions are persisted with
     */
    EntityManagerFactory getEntityManagerFactory();

    /**
     * @return the transaction manager the sessions are persisted with
     */
    JpaTransactionManager getTransactionManager();
}
