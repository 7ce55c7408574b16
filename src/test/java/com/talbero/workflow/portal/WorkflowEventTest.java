/*
 * Sends events to workflow processes, directly and through RetryingWorkflowEventSender, and checks
 * what each send leaves in the collector and the store. Two work item handlers are added to the
 * session factory. One never completes its items; the other holds its first item until released,
 * so a test can stop one send midway while a second finishes. ScriptedSender swaps the facade for
 * a proxy that fails every send, and counts sends and waits to check the retry rules. Both
 * handlers are static and shared by all tests of the class.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.JbpmJpaKnowledgeSessionFactory;
import com.talbero.workflow.business.JbpmPersistenceContextManager;
import com.talbero.workflow.business.api.IJbpmJpaKnowledgeSessionFactory;
import com.talbero.workflow.business.util.JbpmUtils;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.drools.KnowledgeBaseFactory;
import org.drools.runtime.Environment;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Sending an event to a workflow process, directly and through the retrying sender.
 */
public class WorkflowEventTest extends WorkflowProcessTestSupport {

    @BeforeClass
    public static void startUp() {
        startEngine();
        JbpmJpaKnowledgeSessionFactory factory = (JbpmJpaKnowledgeSessionFactory) Roastery.getBean("jpaKnowledgeSessionFactory");
        // Copies the factory's handlers so the existing ones stay registered; the new map is set
        // back with the two test handlers under "TestHold" and "TestGate".
        Map<String, WorkItemHandler> handlers = new HashMap<>(factory.getWorkItemHandlers());
        handlers.put("TestHold", HOLDING_HANDLER);
        handlers.put("TestGate", GATE_HANDLER);
        factory.setWorkItemHandlers(handlers);
    }

    @Test
    public void theAwaitedEventMovesTheProcessOnAndItsRecordsGoWhenItCompletes() {
        Long pid = start("TestOrders", ORDER_FLOW, 51L);
        // The session id is read before the event because the record is gone once the process
        // completes.
        Integer sessionId = record(pid).getWpiSessionId();

        MessageCollector mc = send("OrderReleased", 51L, pid);

        assertFalse(mc.toString(), mc.hasError());
        assertFalse(JbpmUtils.checkIfProcessInfoExistsFor(pid));
        assertNull(record(pid));
        // Completion removes the process info, the workflow record and the stored session.
        assertFalse(JbpmUtils.checkIfSessionInfoExistsFor(sessionId));
    }

    // the rules it rests on

    @Test
    public void theContextManagerRemovesAStoredSession() {
        Long pid = start("TestOrders", ORDER_FLOW, 57L);
        Integer sessionId = record(pid).getWpiSessionId();
        Environment environment = KnowledgeBaseFactory.newEnvironment();
        // The context manager finds the sessions through the factory's entity manager factory,
        // given under the Drools JPA key.
        environment.set("drools.persistence.jpa.EntityManagerFactory", ((IJbpmJpaKnowledgeSessionFactory) Roastery.getBean("jpaKnowledgeSessionFactory")).getEntityManagerFactory());
        JbpmPersistenceContextManager manager = new JbpmPersistenceContextManager(environment);

        manager.removeSessionIfExists(sessionId);
        // Disposed after use to release what the manager opened.
        manager.dispose();

        assertFalse(JbpmUtils.checkIfSessionInfoExistsFor(sessionId));
    }

    @Test
    public void anEventTypeTheProcessDoesNotListenForIsUnsupported() {
        Long pid = start("TestOrders", ORDER_FLOW, 52L);

        // ORDER_FLOW does not wait for "OrderHeld", so this send is refused as unsupported.
        MessageCollector mc = send("OrderHeld", 52L, pid);

        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT));
    }

    @Test
    public void aWorkItemItsHandlerLeavesOpenMeansTheEventWasNotProcessed() {
        Long pid = start("TestEngine", HOLD_FLOW, 53L);

        // The event starts a work item that HoldingHandler never completes, so the send reports
        // WORKFLOW_DID_NOT_PROCESS_EVENT.
        MessageCollector mc = send("OrderHeld", 53L, pid);

        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.WORKFLOW_DID_NOT_PROCESS_EVENT));
        // Only this test starts HOLD_FLOW, so the shared handler has seen exactly one item.
        assertEquals(1, HOLDING_HANDLER._executed.size());
        // the process moved on to the open work item and waits for no event any more
        assertTrue(inTransaction(() -> facade().getActiveWorkflowEvents(systemUser(), collector(), ORDER, 53L)).isEmpty());
    }

    @Test
    public void theRetryingSenderReturnsAtOnceOnSuccess() {
        Long pid = start("TestOrders", ORDER_FLOW, 54L);
        // The sender gets the event type to signal separately from the bus event.
        RetryingWorkflowEventSender sender = new RetryingWorkflowEventSender(systemUser(), "OrderReleased", new TestBusEvent("OrderReleased", ORDER, 54L), pid);

        MessageCollector mc = inTransaction(sender::send);

        assertFalse(mc.toString(), mc.hasError());
        // The first attempt succeeded, so no retry was counted and the process finished.
        assertEquals(0, sender.getNumberOfRetries());
        assertNull(record(pid));
    }

    @Test
    public void theRetryingSenderSignalsTheEventTypeItIsGiven() {
        Long pid = start("TestEngine", SPLIT_FLOW, 56L);
        // The signalled type, "OrderPacked", differs from the bus event's own type, "OrderPicked".
        RetryingWorkflowEventSender sender = new RetryingWorkflowEventSender(systemUser(), "OrderPacked", new TestBusEvent("OrderPicked", ORDER, 56L), pid);

        MessageCollector mc = inTransaction(sender::send);

        assertFalse(mc.toString(), mc.hasError());
        // The process now waits only for "Order picked", which shows the sender signalled
        // "OrderPacked", the type it was given.
        assertEquals(Collections.singletonList("Order picked"), inTransaction(() -> manager().getActiveEventsForProcess(pid)));
    }

    @Test
    public void aSendThatLosesARaceToAnotherIsRetried() throws Exception {
        Long pid = start("TestEngine", SPLIT_FLOW, 55L);
        RetryingWorkflowEventSender picked = new RetryingWorkflowEventSender(systemUser(), "OrderPicked", new TestBusEvent("OrderPicked", ORDER, 55L), pid);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The first send runs on another thread in its own unit of work and blocks inside
            // GateHandler.
            Future<MessageCollector> first = executor.submit(() -> inTransaction(picked::send));
            // Waits until the first send is held in the gate before the competing send starts.
            assertTrue(GATE_HANDLER._entered.await(10, TimeUnit.SECONDS));
            RetryingWorkflowEventSender packed = new RetryingWorkflowEventSender(systemUser(), "OrderPacked", new TestBusEvent("OrderPacked", ORDER, 55L), pid);
            // The second send finishes while the first is still held.
            MessageCollector second = inTransaction(packed::send);
            // Releasing the gate lets the first send go on; it then loses to the second and is
            // retried.
            GATE_HANDLER._released.countDown();

            assertFalse(second.toString(), second.hasError());
            MessageCollector mc = first.get(30, TimeUnit.SECONDS);
            assertFalse(mc.toString(), mc.hasError());
            // Exactly one retry, after which both events have been processed and the process
            // ended.
            assertEquals(1, picked.getNumberOfRetries());
            assertNull(record(pid));
        } finally {
            // Stops the worker thread even when an assertion fails.
            executor.shutdownNow();
        }
    }

    @Test
    public void theRetryingSenderStopsWhenTheInstanceIsSuperseded() {
        ScriptedSender sender = new ScriptedSender(WorkflowPropertyKeys.DEADLOCKED, true);

        // With the instance superseded, the sender stops after the first failed send and keeps the
        // failure in its collector.
        assertTrue(sender.send().containsMessage(WorkflowPropertyKeys.DEADLOCKED));
        assertEquals(1, sender._sends);
    }

    @Test
    public void aDeadlockIsRetriedWhileTheFlagIsOnAtMostThreeTimes() {
        // No property is set, so the retry flag keeps its default, on.
        ScriptedSender sender = new ScriptedSender(WorkflowPropertyKeys.DEADLOCKED, false);

        sender.send();

        // Three sends in all, with a wait before retrying.
        assertEquals(3, sender._sends);
        assertTrue(sender._sleeps > 0);
    }

    @Test
    public void staleStateIsNotRetriedWhenTheFlagIsOff() {
        String flag = "WORKFLOW_SEND_EVENT_RETRY_FOR_DEADLOCKED_OR_STALE_WORKFLOW_PROCESS";
        // Turns the retry flag off; the finally block clears it again so other tests see the
        // default.
        System.setProperty(flag, "false");
        try {
            ScriptedSender sender = new ScriptedSender(WorkflowPropertyKeys.STALE_PROCESS_STATE, false);

            sender.send();

            // With the flag off, stale state is not retried: one send only.
            assertEquals(1, sender._sends);
        } finally {
            System.clearProperty(flag);
        }
    }

    @Test
    public void unchangedBytesAreRetriedWithoutWaiting() {
        ScriptedSender sender = new ScriptedSender(WorkflowPropertyKeys.PROCESS_INSTANCE_BYTES_NOT_CHANGED, false);

        sender.send();

        // Three sends, none preceded by a wait, and the sender counts three retries.
        assertEquals(3, sender._sends);
        assertEquals(0, sender._sleeps);
        assertEquals(3, sender.getNumberOfRetries());
    }

    /**
     * A work item handler that never completes its items.
     */
    private static class HoldingHandler implements WorkItemHandler {

        /**
         * Only records the item's id; because the item is never completed, the process stays at
         * that node.
         */
        @Override
        public void executeWorkItem(WorkItem inWorkItem, WorkItemManager inManager) {
            _executed.add(inWorkItem.getId());
        }

        @Override
        public void abortWorkItem(WorkItem inWorkItem, WorkItemManager inManager) {
        }

        private final List<Long> _executed = new ArrayList<>();
    }

    /**
     * A work item handler that holds its first item until released, then completes every item.
     */
    private static class GateHandler implements WorkItemHandler {

        @Override
        public void executeWorkItem(WorkItem inWorkItem, WorkItemManager inManager) {
            // Signals that an item arrived, then waits up to 10 seconds for the release. After
            // _released reaches zero, later items pass straight through.
            _entered.countDown();
            try {
                _released.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the item is still completed below.
                Thread.currentThread().interrupt();
            }
            // Completes the item whether the wait ended by release, timeout or interrupt.
            inManager.completeWorkItem(inWorkItem.getId(), null);
        }

        @Override
        public void abortWorkItem(WorkItem inWorkItem, WorkItemManager inManager) {
        }

        private final CountDownLatch _entered = new CountDownLatch(1);
        private final CountDownLatch _released = new CountDownLatch(1);
    }

    /**
     * A retrying sender whose facade fails every send with one message and answers whether the
     * instance is superseded; it counts the sends and the waits instead of waiting.
     */
    private static class ScriptedSender extends RetryingWorkflowEventSender {

        /**
         * No process is started: 59 serves as both the order key and the process id, since the
         * proxy answers every facade call the sender makes.
         */
        ScriptedSender(PropertyKey inFailure, boolean inSuperseded) {
            super(systemUser(), "OrderReleased", new TestBusEvent("OrderReleased", ORDER, 59L), 59L);
            _facade = (IWorkflowBizFacade) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IWorkflowBizFacade.class},
                    (inProxy, inMethod, inArgs) -> {
                        // Each send is counted, and a SEVERE message with the given key goes into
                        // the collector passed as the second argument.
                        if (inMethod.getName().equals("sendEvent")) {
                            _sends++;
                            ((MessageCollector) inArgs[1]).appendMessage(MessageLevel.SEVERE, inFailure, null, null);
                            return null;
                        }
                        if (inMethod.getName().equals("isProcessInstanceSuperseded")) {
                            return inSuperseded;
                        }
                        // Any other facade method throws, so a call the retry logic was not
                        // expected to make fails the test.
                        throw new UnsupportedOperationException(inMethod.getName());
                    });
        }

        @Override
        protected IWorkflowBizFacade getWorkflowBizFacade() {
            return _facade;
        }

        @Override
        protected void sleepSomeBeforeRetrying() {
            _sleeps++;
        }

        private final IWorkflowBizFacade _facade;
        private int _sends;
        private int _sleeps;
    }

    /**
     * Created once and registered in startUp; their state carries over from test to test.
     */
    private static final HoldingHandler HOLDING_HANDLER = new HoldingHandler();
    private static final GateHandler GATE_HANDLER = new GateHandler();
}
