/*
 * Holds the collaborators shared by knowledge session factories. These are the JPA entity manager
 * factory and transaction manager that go into a session environment, the knowledge base factory,
 * an optional process event listener, and a map of work item handlers keyed by work item name.
 * Subclasses call setWorkItemHandler on each new stateful session and call constructEnvironment to
 * pack the JPA pair into a Drools environment. The fields are filled only through setters, so each
 * stays null until it is configured.
 */
package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IJbpmJpaKnowledgeSessionFactory;
import com.talbero.workflow.business.api.IJbpmKnowledgeBaseFactory;
import com.talbero.workflow.business.api.IJbpmKnowledgeSessionFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.event.process.DefaultProcessEventListener;
import org.drools.runtime.Environment;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.jetbrains.annotations.NotNull;
import org.springframework.orm.jpa.JpaTransactionManager;

/**
 * Jbpm Knowledge session factory init
 *
 */
public abstract class JbpmKnowledgeSessionFactoryBase implements IJbpmKnowledgeSessionFactory, IJbpmJpaKnowledgeSessionFactory {

	protected EntityManagerFactory _entityManagerFactory;

	protected JpaTransactionManager _transactionManager;

	protected IJbpmKnowledgeBaseFactory _knowledgeBaseFactory;

	/**
	 * May be null; subclasses attach it to new sessions only when it is set.
	 */
	protected DefaultProcessEventListener _processEventListener;

	public abstract Environment getEnvironment();

	@Override
	public abstract StatefulKnowledgeSession loadSession(KnowledgeBase inKnowledgeBase, @NotNull Serializable inSerializable);

	@Override
	public DefaultProcessEventListener getProcessEventListener() {
		return _processEventListener;
	}

	/**
	 * Replace the registered work item handlers with the given ones.
	 */
	public void setWorkItemHandlers(Map<String, WorkItemHandler> inWorkItemHandler) {
		// Clearing first makes this a full replacement, not a merge: after setting {Log: h1} and
		// then {Email: h2}, only Email is registered on later sessions.
		_workItemHandlers.clear();
		_workItemHandlers.putAll(inWorkItemHandler);
	}

	/**
	 * Set the work item handlers for the session
	 */
	public void setWorkItemHandler(final StatefulKnowledgeSession inKnowledgeSession) {
		// Each entry is registered under its key on the session's work item manager; an empty map
		// leaves the session with no handlers from this factory.
		for (Map.Entry<String, WorkItemHandler> handler : _workItemHandlers.entrySet()) {
			WorkItemManager workItemManager = inKnowledgeSession.getWorkItemManager();
			workItemManager.registerWorkItemHandler(handler.getKey(), handler.getValue());
		}
	}


	public void setProcessEventListener(DefaultProcessEventListener inProcessEventListener) {
		this._processEventListener = inProcessEventListener;
	}
	/**
	 * Set the factory with which to retrieve KnowledgeBase.
	 */
	public void setKnowledgeBaseFactory(IJbpmKnowledgeBaseFactory inKnowledgeBaseFactory) {
		this._knowledgeBaseFactory = inKnowledgeBaseFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IJbpmKnowledgeBaseFactory getKnowledgeBaseFactory() {
		return this._knowledgeBaseFactory;
	}

	/**
	 * Set the TransactionManager put into the session environment.
	 */
	public void setTransactionManager(JpaTransactionManager inTransactionManager) {
		this._transactionManager = inTransactionManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JpaTransactionManager getTransactionManager() {
		return this._transactionManager;
	}

	/**
	 * Set the EntityManagerFactory put into the session environment.
	 */
	public void setEntityManagerFactory(EntityManagerFactory inEntityManagerFactory) {
		this._entityManagerFactory = inEntityManagerFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return this._entityManagerFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, WorkItemHandler> getWorkItemHandlers() {
		// Callers get a read-only view, so handlers can be changed only through
		// setWorkItemHandlers, yet the view still reflects later replacements.
		return Collections.unmodifiableMap(_workItemHandlers);
	}

    /**
     * Constructs an environment with the entity manager factory and the transaction manager required to persist this session
     */
    protected Environment constructEnvironment() {
        Environment environment = KnowledgeBaseFactory.newEnvironment();
        // These are the keys Drools/jBPM persistence reads, and JbpmPersistenceContextManager
        // reads the entity manager factory back under the same key. A null value is stored if the
        // matching setter was never called.
        environment.set("drools.persistence.jpa.EntityManagerFactory", _entityManagerFactory);
        environment.set("drools.transaction.TransactionManager", _transactionManager);
        return environment;
	}
	protected final Map<String, WorkItemHandler> _workItemHandlers = new HashMap<String, WorkItemHandler>();

}
