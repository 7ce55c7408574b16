/*
 * Checks how the facade and the manager answer questions about the workflow state of an entity,
 * using processes started once for the whole class. startUp starts two OrderFlow processes and
 * then one HoldFlow process for Order 71, and keeps their ids in static fields that every test
 * reads. Each facade or manager call runs in its own unit of work through inTransaction. The one
 * test that completes a process uses Order 72, so the Order 71 processes stay running for the
 * other tests. openSessions reads _older's record, so it needs startUp to have run.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.ValueHolder;
import com.talbero.workflow.WorkflowBizMetafield;
import com.talbero.workflow.business.IJbpmCompiledResourcesCacheManager;
import com.talbero.workflow.business.model.WorkflowProcessInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Querying the workflow state of an entity through the biz facade. Order 71 runs two
 * OrderFlow processes (group TestOrders) and then one HoldFlow process (group TestEngine).
 */
public class WorkflowQueryTest extends WorkflowProcessTestSupport {

    @BeforeClass
    public static void startUp() {
        startEngine();
        // The starts run in this order, _older, then _newer, then _hold, and the newest-process
        // and superseded assertions below rest on that order.
        _older = start("TestOrders", ORDER_FLOW, 71L);
        _newer = start("TestOrders", ORDER_FLOW, 71L);
        _hold = start("TestEngine", HOLD_FLOW, 71L);
    }

    @Test
    public void theLookupsReturnTheNewestActiveProcessOfEachGroup() {
        // _older is missing although it is still running, because only the newest active process
        // of each group is listed: _hold for TestEngine and _newer for TestOrders. The named
        // lookup narrows to ORDER_FLOW and so gives only _newer.
        assertEquals(Arrays.asList(_hold, _newer), inTransaction(() -> facade().lookupActiveWorkflowInstancesBy(systemUser(), collector(), ORDER, 71L)));
        assertEquals(Collections.singletonList(_newer), inTransaction(() -> facade().lookupNamedWorkflowInstancesBy(systemUser(), collector(), ORDER, 71L, ORDER_FLOW)));
    }

    // the rules they rest on

    @Test
    public void processesAreActiveOnlyWhileAllAreRunning() {
        // Order 72 keeps this test's completed process apart from Order 71, whose processes the
        // other tests need running.
        Long done = start("TestOrders", ORDER_FLOW, 72L);
        // OrderFlow ends on OrderReleased, so done is complete after this send.
        send("OrderReleased", 72L, done);

        // A list counts as active only when every process in it is running. The complete check
        // turns true once done, one of the two, has ended, even though _newer is still running.
        assertTrue(inTransaction(() -> facade().verifyWorkflowProcessesAreActive(systemUser(), collector(), Arrays.asList(_older, _newer))));
        assertFalse(inTransaction(() -> facade().verifyWorkflowProcessesAreComplete(systemUser(), collector(), Arrays.asList(_older, _newer))));
        assertFalse(inTransaction(() -> facade().verifyWorkflowProcessesAreActive(systemUser(), collector(), Arrays.asList(_newer, done))));
        assertTrue(inTransaction(() -> facade().verifyWorkflowProcessesAreComplete(systemUser(), collector(), Arrays.asList(_newer, done))));
    }

    @Test
    public void aProcessIsSupersededByAnyNewerOneOfItsEntity() {
        // _newer is superseded because _hold was started after it for the same Order, even though
        // _hold is in another group. _hold, the newest of the three, is not superseded.
        assertTrue(inTransaction(() -> facade().isProcessInstanceSuperseded(systemUser(), collector(), ORDER, 71L, _newer)));
        assertFalse(inTransaction(() -> facade().isProcessInstanceSuperseded(systemUser(), collector(), ORDER, 71L, _hold)));
    }

    @Test
    public void theActiveEventsAreThoseTheNewestProcessWaitsFor() {
        // Only the newest process, _hold, is consulted. It waits for OrderHeld, so the single
        // active event is its label "Order held", and the OrderReleased events of the OrderFlow
        // processes are absent.
        List<ValueHolder> events = inTransaction(() -> facade().getActiveWorkflowEvents(systemUser(), collector(), ORDER, 71L));

        assertEquals(1, events.size());
        assertEquals("Order held", events.get(0).getFieldValue(WorkflowBizMetafield.ACTIVE_EVENT));
    }

    @Test
    public void aProcessWaitsForTheEventOfItsActiveCatchEventAndTheLoadedSessionsAreDisposed() {
        // The session count is taken before and after each manager call. Equal counts show that
        // the sessions the call loaded for _older were disposed again.
        int sessions = openSessions();
        assertTrue(inTransaction(() -> manager().isProcessWaitingForEvent(new TestBusEvent("OrderReleased", ORDER, 71L), _older)));
        assertEquals(sessions, openSessions());
        assertEquals(Collections.singletonList("Order released"), inTransaction(() -> manager().getActiveEventsForProcess(_older)));
        assertEquals(sessions, openSessions());
    }

    /**
     * Follows _older's record to the group of its compiled resource, asks the cache for that
     * group's knowledge base and counts its stateful sessions.
     */
    private static int openSessions() {
        IJbpmCompiledResourcesCacheManager cache = (IJbpmCompiledResourcesCacheManager) Roastery.getBean("compiledResourcesCacheManager");
        return inTransaction(() -> cache.getKnowledgeBaseFor(WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(_older).getWpiCompiledResource().getCrResourceGroup()))
                .getStatefulKnowledgeSessions().size();
    }

    /**
     * Process ids set once in startUp and shared by every test of the class.
     */
    private static Long _older;
    private static Long _newer;
    private static Long _hold;
}
