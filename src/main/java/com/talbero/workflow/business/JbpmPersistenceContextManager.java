/*
 * Manages the JPA entity managers jBPM uses for persistence by binding them to the current thread
 * through Spring's TransactionSynchronizationManager. An application scoped manager is bound under
 * the entity manager factory itself and is created as soon as this manager is constructed. A
 * command scoped manager is bound under a fixed string key between beginCommandScopedEntityManager
 * and endCommandScopedEntityManager. The process and command persistence contexts wrap whichever
 * manager is bound, so they work only on the binding thread and after the matching begin call.
 * dispose unbinds and closes both, while removeSessionIfExists works outside this scheme with its
 * own manager and transaction.
 */
package com.talbero.workflow.business;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.business.util.JbpmUtils;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.drools.persistence.PersistenceContext;
import org.drools.persistence.info.SessionInfo;
import org.drools.runtime.Environment;
import org.jbpm.persistence.JpaProcessPersistenceContext;
import org.jbpm.persistence.ProcessPersistenceContext;
import org.jbpm.persistence.ProcessPersistenceContextManager;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Persistence context manager for carina
 *
 */
public class JbpmPersistenceContextManager implements
		ProcessPersistenceContextManager {

	private EntityManagerFactory _emf;
	/**
	 * Resource key for the command scoped holder; being a string, it cannot collide with the
	 * application scoped binding, which is keyed by the factory object.
	 */
	private static final String CMD_ENTITY_MANAGER = "com.talbero.workflow.business.CommandEntityManager";

	public JbpmPersistenceContextManager(Environment inEnvironment) {
		_emf = (EntityManagerFactory) inEnvironment.get("drools.persistence.jpa.EntityManagerFactory");
		// Binds the application scoped manager on the constructing thread right away, so it exists
		// before any context is requested.
		getApplicationScopedPersistenceContext();
	}

	/**
	 * Create process persistence context (uses transient command scoped EntityManager)
	 */
	public ProcessPersistenceContext getProcessPersistenceContext() {
		// Expects beginCommandScopedEntityManager to have run on this thread; with nothing bound,
		// getResource returns null and the dereference throws NullPointerException.
		return new JpaProcessPersistenceContext(((EntityManagerHolder) TransactionSynchronizationManager.getResource(CMD_ENTITY_MANAGER)).getEntityManager());
	}

	/**
	 * Creates application scoped persistence context (uses the EntityManager bound to the EntityManagerFactory)
	 */
	public PersistenceContext getApplicationScopedPersistenceContext() {
		EntityManagerHolder emHolder = (EntityManagerHolder)TransactionSynchronizationManager.getResource(_emf);
		// Reuses the manager already bound to this thread for the factory; only the first call on
		// each thread creates and binds one.
		if (emHolder == null) {
			emHolder = new EntityManagerHolder(_emf.createEntityManager());
			TransactionSynchronizationManager.bindResource(_emf, emHolder);
			LOGGER.debug("Binding application scoped EntityManagerHolder");
		}

		EntityManager em = emHolder.getEntityManager();

		// Joins only when Spring synchronization is active and the manager's own transaction is
		// running.
		if (TransactionSynchronizationManager.isSynchronizationActive()
				&& em.getTransaction().isActive()) {
			em.joinTransaction();
			LOGGER.debug("EntityManager joining transaction");
		}

		return new JpaProcessPersistenceContext(em);
	}

	/**
	 * Creates command scoped persistence context (uses TRANSIENT command scoped EntityManager)
	 */
	public PersistenceContext getCommandScopedPersistenceContext() {
		EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager.getResource(CMD_ENTITY_MANAGER);

		// Unlike getProcessPersistenceContext, a missing binding here ends in a BizFailure rather
		// than a NullPointerException.
		if (holder != null && holder.getEntityManager() != null) {
			return new JpaProcessPersistenceContext(holder.getEntityManager());
		}

		throw BizFailure.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, null,
				"Expected entity manager holder and entity manager to not be null");
	}

	/**
	 * Begin command scoped entity manager 
	 * First it checks if its open, then if present returns it, otherwise create a new one
	 */
	public void beginCommandScopedEntityManager() {
		EntityManagerHolder emHolder = (EntityManagerHolder) TransactionSynchronizationManager.getResource(CMD_ENTITY_MANAGER);
		EntityManager em = null;

		// A bound holder whose manager is closed is dropped and replaced by a new one;
		// unbindResourceIfPossible does nothing when no holder is bound.
		if (emHolder != null && (emHolder.getEntityManager() == null || emHolder.getEntityManager().isOpen())) {
			// check if exists and if its open
			em = emHolder.getEntityManager();
		} else {
			// otherwise create a new EntityManagerHolder with a new EntityManager
			TransactionSynchronizationManager.unbindResourceIfPossible(CMD_ENTITY_MANAGER);

			em = _emf.createEntityManager();
			emHolder = new EntityManagerHolder(em);
			TransactionSynchronizationManager.bindResource(CMD_ENTITY_MANAGER, emHolder);
		}

		// join transaction
		em.joinTransaction();
	}

	/**
	 * End command scoped entity manager
	 */
	public void endCommandScopedEntityManager() {

		// Checked first because unbindResource throws IllegalStateException when nothing is bound,
		// so calling this twice is harmless.
		if (TransactionSynchronizationManager.hasResource(CMD_ENTITY_MANAGER)) {
			EntityManagerHolder emHolder = (EntityManagerHolder) TransactionSynchronizationManager.getResource(CMD_ENTITY_MANAGER);
			EntityManager em = emHolder != null ? emHolder.getEntityManager() : null;

			// Unbinding before closing keeps later lookups on this thread from finding a closed
			// manager.
			TransactionSynchronizationManager.unbindResource(CMD_ENTITY_MANAGER);

			if (emHolder != null && em != null && em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Destroy entity manager
	 */
	public void dispose() {
		EntityManagerHolder emHolder = (EntityManagerHolder) TransactionSynchronizationManager.getResource(_emf);
		EntityManager em = emHolder != null ? emHolder.getEntityManager() : null;

		// Unlike the command scope there is no hasResource check here, so this call throws
		// IllegalStateException if the application scoped holder was already unbound.
		TransactionSynchronizationManager.unbindResource(_emf);

		if (emHolder != null && em != null && em.isOpen()) {
			em.close();
			LOGGER.debug("Closing application scoped EntityManagerHolder");
		}

		// Also releases any command scoped manager still bound on this thread.
		endCommandScopedEntityManager();
	}
	
	/**
	 * Removes the session with the given id from the appropriate data store if it exists.
	 */
	public void removeSessionIfExists(Integer inSessionId) {
		// Uses a fresh manager that is never bound to the thread and runs its own resource-local
		// transaction, leaving the bound managers untouched.
		EntityManagerHolder emHolder = new EntityManagerHolder(_emf.createEntityManager());
        EntityManager entityManager = emHolder.getEntityManager();
		try {
			entityManager.getTransaction().begin();
			JpaProcessPersistenceContext context = new JpaProcessPersistenceContext(entityManager);
			SessionInfo sessionInfo = context.findSessionInfo(inSessionId);
			// A session id with no stored SessionInfo is not an error; the empty transaction is
			// still committed.
			if (sessionInfo != null) {
				entityManager.remove(sessionInfo);
			}
			entityManager.getTransaction().commit();
		} finally {
			// Runs in finally, so a failure before commit goes through the rollback helper before
			// the manager is closed.
			JbpmUtils.rollbackIfActive(entityManager);
			entityManager.close();
		}
	}

	private static final Logger LOGGER = Logger.getLogger(JbpmPersistenceContextManager.class);
}
