/*
 * Creates jBPM knowledge sessions for a given knowledge base. Stateful sessions get the optional
 * process event listener and the work item handlers held by the base class, while stateless
 * sessions are returned bare. Any failure while building a session is turned into a BizFailure
 * with the cannot-get-a-session key. loadSession does not restore a saved session and hands back a
 * brand new one instead. getEnvironment builds the JPA environment through the base class and logs
 * how long that took at debug level.
 */
package com.talbero.workflow.business;

import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.workflow.WorkflowPropertyKeys;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.runtime.Environment;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.StatelessKnowledgeSession;
import org.jetbrains.annotations.NotNull;

/**
 * Jbpm Knowledge session factory implementation.
 *
 */
public class JbpmKnowledgeSessionFactory extends JbpmKnowledgeSessionFactoryBase {

	/**
	 * Return a new StatefulKnowledgeSession.
	 */
	@Override
	public synchronized StatefulKnowledgeSession getSession(final KnowledgeBase inKnowledgeBase) {
		try {
			StatefulKnowledgeSession knowledgeSession = inKnowledgeBase.newStatefulKnowledgeSession();

			// The listener is optional; a null one is simply not attached to the session.
			if (_processEventListener != null) {
				knowledgeSession.addEventListener(_processEventListener);
			}

			// Handlers are registered once, here, so only those present in the base class map at
			// this moment reach the session.
			setWorkItemHandler(knowledgeSession);

			LOGGER.debug("Session " + knowledgeSession.getId() + " initialized");
			return  knowledgeSession;

		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			// Every exception, including ones from attaching the listener or registering handlers,
			// is logged and then rethrown as a BizFailure.
			throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_GET_A_SESSION, ex);
		}
	}

	@Override
	public StatelessKnowledgeSession getStatelessSession(KnowledgeBase inKnowledgeBase) {
		try {
			return inKnowledgeBase.newStatelessKnowledgeSession();
		} catch (Exception ex) {
			throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_GET_A_SESSION, ex);
		}
	}

	@Override
	public StatefulKnowledgeSession loadSession(KnowledgeBase inKnowledgeBase, @NotNull Serializable inSerializable) {
        // The serialized state is ignored, so callers receive a fresh session with a new id rather
        // than the one they asked to load.
        LOGGER.debug("Loading stateful knowledge session not supported. Getting a new session.");
        return getSession(inKnowledgeBase);
    }

	@Override
	public Environment getEnvironment() {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		ct.reportInterval("START - Creating new Environment for rules execution");
		Environment env = constructEnvironment();
		ct.reportInterval("END - Creating new Environment for rules execution");
		return env;
	}

	private static final Logger LOGGER = Logger.getLogger(JbpmKnowledgeSessionFactory.class);
}
