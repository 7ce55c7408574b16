package com.talbero.workflow.business.api;

import java.util.Map;

import org.drools.KnowledgeBase;
import org.drools.event.process.DefaultProcessEventListener;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.StatelessKnowledgeSession;
import org.drools.runtime.process.WorkItemHandler;

/**
 * Creates the knowledge sessions that run rules and processes.
 */
public interface IJbpmKnowledgeSessionFactory {

    /**
     * @param inKnowledgeBase the knowledge base of the session
     * @return a new stateful session with the process event listener and the work item handlers
     */
    StatefulKnowledgeSession getSession(KnowledgeBase inKnowledgeBase);

    /**
     * @param inKnowledgeBase the knowledge base of the session
     * @return a new stateless session
     */
    StatelessKnowledgeSession getStatelessSession(KnowledgeBase inKnowledgeBase);

    /**
     * @return the process event listener added to each new stateful session
     */
    DefaultProcessEventListener getProcessEventListener();

    /**
     * @return the factory the knowledge bases come from
     */
    IJbpmKnowledgeBaseFactory getKnowledgeBaseFactory();

    /**
     * @return the work item handlers registered on each stateful session, by work item name
     */
    Map<String, WorkItemHandler> getWorkItemHandlers();
}
