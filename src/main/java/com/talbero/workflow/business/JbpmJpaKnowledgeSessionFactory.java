package com.talbero.workflow.business;

import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.WorkflowPropertyKeys;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.container.spring.beans.persistence.DroolsSpringTransactionManager;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.runtime.Environment;
import org.drools.runtime.EnvironmentName;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.StatelessKnowledgeSession;
import org.jetbrains.annotations.NotNull;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

/**
 * Creates persistent jBPM sessions through drools' JPA knowledge service and reloads them by their
 * id; each session gets the process event listener and the work item handlers.
 */
public class JbpmJpaKnowledgeSessionFactory extends JbpmKnowledgeSessionFactoryBase {

    /**
     * Return a new persistent StatefulKnowledgeSession.
     */
    @Override
    public StatefulKnowledgeSession getSession(final KnowledgeBase inKnowledgeBase) {
        try {
            return prepare(JPAKnowledgeService.newStatefulKnowledgeSession(inKnowledgeBase, null, getEnvironment()));
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_GET_A_SESSION, ex);
        }
    }

    /**
     * Return the persistent session of the id, loaded with the knowledge base.
     */
    @Override
    public StatefulKnowledgeSession loadSession(KnowledgeBase inKnowledgeBase, @NotNull Serializable inSessionId) {
        try {
            return prepare(JPAKnowledgeService.loadStatefulKnowledgeSession(((Number) inSessionId).intValue(), inKnowledgeBase, null, getEnvironment()));
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_GET_A_SESSION, ex, inSessionId);
        }
    }

    @Override
    public StatelessKnowledgeSession getStatelessSession(KnowledgeBase inKnowledgeBase) {
        return inKnowledgeBase.newStatelessKnowledgeSession();
    }

    /**
     * The environment of the persistent sessions: the entity manager factory, the Spring transaction
     * manager wrapped for drools, and the command-scoped persistence context manager.
     */
    @Override
    public Environment getEnvironment() {
        Environment environment = constructEnvironment();
        environment.set(EnvironmentName.TRANSACTION_MANAGER, new CommitFailureAwareTransactionManager(_transactionManager));
        environment.set(EnvironmentName.PERSISTENCE_CONTEXT_MANAGER, new JbpmPersistenceContextManager(environment));
        return environment;
    }

    private StatefulKnowledgeSession prepare(StatefulKnowledgeSession inSession) {
        if (_processEventListener != null) {
            inSession.addEventListener(_processEventListener);
        }
        setWorkItemHandler(inSession);
        LOGGER.debug("Session " + inSession.getId() + " initialized");
        return inSession;
    }

    /**
     * Drools' Spring transaction manager that asks no rollback after a failed commit: Spring has
     * completed that transaction already, and the failing rollback would hide the commit's own
     * failure (e.g. a stale process state) from the caller.
     */
    private static class CommitFailureAwareTransactionManager extends DroolsSpringTransactionManager {

        CommitFailureAwareTransactionManager(AbstractPlatformTransactionManager inTransactionManager) {
            super(inTransactionManager);
        }

        @Override
        public void commit(boolean inTransactionOwner) {
            _commitFailed = false;
            try {
                super.commit(inTransactionOwner);
            } catch (RuntimeException e) {
                _commitFailed = true;
                throw e;
            }
        }

        @Override
        public void rollback(boolean inTransactionOwner) {
            if (_commitFailed) {
                _commitFailed = false;
            } else {
                super.rollback(inTransactionOwner);
            }
        }

        private boolean _commitFailed;
    }

    private static final Logger LOGGER = Logger.getLogger(JbpmJpaKnowledgeSessionFactory.class);
}
