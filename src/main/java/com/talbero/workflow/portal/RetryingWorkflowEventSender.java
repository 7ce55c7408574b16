package com.talbero.workflow.portal;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.workflow.WorkflowConfig;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Sends a workflow event, trying at most MAX_TRIES times.
 * 
 *
 */
public class RetryingWorkflowEventSender implements IWorkflowEventSender {
  /**
   * Protected so subclasses share the send state. _triesSoFar is reset at the start of every send.
   */
  protected UserContext _userContext;
  protected String _eventType;
  protected IBusEvent _event;
  protected Serializable _processId;
  protected int _triesSoFar;
  /**
   * Total number of attempts, including the first one.
   */
  private static final int MAX_TRIES = 3;

  public RetryingWorkflowEventSender(@NotNull UserContext inUserContext, 
                                     @NotNull String inEventType, 
                                     @NotNull IBusEvent inEvent, 
                                     @NotNull Serializable inProcessId) {
    _userContext = inUserContext;
    _eventType = inEventType;
    _event = inEvent;
    _processId = inProcessId;
  }

  /**
   * Sends the retrying event, returns the MessageCollector from the last attempt, successful or
   * otherwise.
   *
   * @return MessageCollector from the last attempt
   */
  public MessageCollector send() {
    MessageCollector messageCollector = null;
    _triesSoFar = 0;
    while (_triesSoFar < MAX_TRIES) {
      String debugString = "Sending " +
                           _event.toCompactString() +
                           " to process " +
                           _processId;
      if (_triesSoFar > 0) {
        LOGGER.warn(debugString + 
                    " -- retry #" +
                    _triesSoFar);
      } else {
        LOGGER.debug(debugString);
      }
      // A fresh collector is used for each attempt, so the checks below see only this attempt's
      // messages.
      messageCollector = MessageCollectorFactory.createMessageCollector();
      getWorkflowBizFacade().sendEvent(_userContext, 
                                       messageCollector, 
                                       _eventType, 
                                       _event, 
                                       _processId);
      // Only a SEVERE message leads to retry handling; lesser messages count as success. The
      // superseded lookup writes into this same collector, so its messages become part of what is
      // returned.
      if (messageCollector.containsMessageLevel(MessageLevel.SEVERE)) {
        // Check to see if the process is still receptive (active)
        Boolean isSuperseded = getWorkflowBizFacade().isProcessInstanceSuperseded(_userContext,
                                                                                  messageCollector,
                                                                                  _event.getPrimaryEntityName(), 
                                                                                  (Serializable)_event.getFieldValue(_event.getPrimaryKeyField()),
                                                                                  _processId);
        if (isSuperseded == null) {
          LOGGER.warn("Will not retry, could not determine if workflow was superceded");
          if (messageCollector.containsMessageLevel(MessageLevel.SEVERE)) {
            LOGGER.warn(messageCollector.toString());
            break;
          }
        }
        
        // A superseded instance will not accept the event, so retrying cannot help.
        if (isSuperseded) {
          // Process no longer receptive, do not retry
          LOGGER.warn("Will not retry, the workflow instance is no longer active");
          break;
        }
        // The process is still active, determine whether there's a reason
        // to give things a try again
        if (messageCollector.containsMessage(WorkflowPropertyKeys.DEADLOCKED) ||
            messageCollector.containsMessage(WorkflowPropertyKeys.STALE_PROCESS_STATE)) {
          
          // Test for flag WORKFLOW_SEND_EVENT_RETRY_FOR_DEADLOCKED_OR_STALE_WORKFLOW_PROCESS
          // If this flag is on the retry is invoked, otherwise do not retry.
          if (!WorkflowConfig.WORKFLOW_SEND_EVENT_RETRY_FOR_DEADLOCKED_OR_STALE_WORKFLOW_PROCESS.isOn(_userContext)) {
            LOGGER.info("Flag controlling retries of send events to workflows in the case of deadlocked or stale process state is turned off, not retrying");
            break;
          }

          // Don't fail, wait a bit, and try again
          sleepSomeBeforeRetrying();
        } else if (messageCollector.containsMessage(WorkflowPropertyKeys.PROCESS_INSTANCE_BYTES_NOT_CHANGED)) {
          // Don't fail, try again without waiting
        } else {
          // This error does merit a failure
          return messageCollector;
        }
      } else {
        // The event was sent successfully, return the message collector
        return messageCollector;
      }
      _triesSoFar += 1;
    }
    // The loop can also end through break. This logs only when every attempt was used, that is
    // when _triesSoFar equals MAX_TRIES.
    if (_triesSoFar >= MAX_TRIES) {
      LOGGER.error("Abandoned sending " +
                   _event.toCompactString() +
                   " to process " +
                   _processId +
                   " after " +
                   _triesSoFar +
                   " tries");
    }
    return messageCollector;
  }

  /**
   * Returns the zero-based index of the last attempt: 0 after success on the first try, the
   * stopping attempt's index after a break, and MAX_TRIES once all attempts are used.
   */
  public int getNumberOfRetries() {
    return _triesSoFar;
  }

  protected IWorkflowBizFacade getWorkflowBizFacade() {
    return (IWorkflowBizFacade)PortalApplicationContext.getBean("workflowBizFacade");
  }

  /**
   * Waits a random 500 to 2499 ms, since nextInt(2000) yields 0 to 1999. Senders that hit the same
   * deadlock are then less likely to retry in step.
   */
  protected void sleepSomeBeforeRetrying() {
    try {
      long msToSleep = new Random().nextInt(2000) + 500;
      LOGGER.warn("sleeping " +
                  msToSleep + 
                  " ms before retrying");
      TimeUnit.MILLISECONDS.sleep(msToSleep);
    } catch (InterruptedException interruptedExp)
      {
        LOGGER.debug(interruptedExp);
        // Restores the interrupt flag. The retry then proceeds without the remaining wait.
        Thread.currentThread().interrupt();
      }
  }

  private static final Logger LOGGER = Logger.getLogger(RetryingWorkflowEventSender.class);

}
