/*
 * Drives a launching flow whose work item starts a second workflow for the same order, then checks
 * what the engine stored for that order. The success case expects two active instances: the child
 * started from ORDER_FLOW and the parent, which has gone on to wait for the next event. The
 * failure case leaves out the sub-process parameter. The start then returns null, the cause is in
 * the collector, and neither instances nor awaited events remain for the order.
 */
package com.talbero.workflow.business;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.portal.WorkflowProcessTestSupport;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A "LaunchSubWorkflow" work item starts a sub-workflow through the handler the wiring
 * registers on the jBPM session factory.
 */
public class JbpmProcessCreatorHandlerTest extends WorkflowProcessTestSupport {

    @BeforeClass
    public static void startUp() {
        // Runs once per class, so both tests share one engine and one in-memory database; each
        // test uses its own order key (81, 82) to keep their instances apart.
        startEngine();
    }

    @Test
    public void theWorkItemStartsTheSubWorkflowForTheSameEntityAndTheProcessGoesOn() {
        Map<String, Object> params = params(81L);
        // The flow named under this key is the one the work item launches; without it the item
        // fails, as the second test shows.
        params.put("SUB_PROCESS_NAME", ORDER_FLOW);
        MessageCollector mc = collector();

        // start returns the parent's process id, or null when the start failed.
        Long parent = (Long) start(mc, group("TestEngine"), LAUNCH_FLOW, params);

        assertFalse(mc.toString(), mc.hasError());
        List<Serializable> active = inTransaction(() -> facade().lookupActiveWorkflowInstancesBy(systemUser(), collector(), ORDER, 81L));
        // Exactly two: the launched child and the parent, which stays active after its work item
        // completed.
        assertEquals(2, active.size());
        // The assertions rely on the lookup listing the child first and the parent second.
        assertEquals(parent, active.get(1));
        inTransaction(() -> {
            WorkflowProcessInstance child = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(active.get(0));
            // The child's name is the flow name followed by the entity and its key, so for order
            // 81 it reads "OrderFlow(Order[81])".
            assertEquals("OrderFlow(Order[81])", child.getWpiProcessName());
            assertEquals("TestOrders", child.getWpiCompiledResource().getCrResourceGroup().getResgrpName());
            // After the child started, the parent moved past the work item and now waits only for
            // "Order released".
            assertEquals(Collections.singletonList("Order released"), manager().getActiveEventsForProcess(parent));
        });
    }

    // the rules it rests on

    @Test
    public void aMissingParameterFailsTheItem() {
        MessageCollector mc = collector();

        // params(82L) carries no sub-process name, so the work item cannot launch anything and the
        // whole start yields null.
        assertNull(start(mc, group("TestEngine"), LAUNCH_FLOW, params(82L)));

        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE));
        assertTrue(mc.toString(), mc.toString().contains("missing parameter WORKFLOW_SUB_PROCESS_NAME"));
        // The failed start leaves neither the parent nor a child active for order 82, and no event
        // is awaited for it.
        assertTrue(inTransaction(() -> facade().lookupActiveWorkflowInstancesBy(systemUser(), collector(), ORDER, 82L)).isEmpty());
        assertTrue(inTransaction(() -> facade().getActiveWorkflowEvents(systemUser(), collector(), ORDER, 82L)).isEmpty());
    }
}
