package com.talbero.workflow.portal;

import com.talbero.framework.util.message.MessageCollector;

/**
 * Sends one event to a workflow process.
 */
public interface IWorkflowEventSender {

    /**
     * Sends the event.
     *
     * @return the messages of the last attempt
     */
    MessageCollector send();

    /**
     * @return the number of retries made by the last send
     */
    int getNumberOfRetries();
}
