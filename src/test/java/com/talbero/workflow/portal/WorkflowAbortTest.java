/*
 * Aborts a started ORDER_FLOW instance through the biz facade and checks that the jBPM process
 * info, the workflow record and every lookup for the order no longer return it. A second test
 * aborts an id with no process, and the failure has to show in the facade's collector.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.util.JbpmUtils;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Aborting a workflow process through the biz facade.
 */
public class WorkflowAbortTest extends WorkflowProcessTestSupport {

    @BeforeClass
    public static void startUp() {
        // Runs once per class, so both tests share one engine and database.
        startEngine();
    }

    @Test
    public void abortEndsTheProcessAndTheLookupsNoLongerReturnIt() {
        // Starts ORDER_FLOW from the TestOrders group for order 61 and returns the process id.
        Long pid = start("TestOrders", ORDER_FLOW, 61L);
        MessageCollector mc = collector();

        inTransaction(() -> facade().abortProcess(systemUser(), mc, pid));

        assertFalse(mc.toString(), mc.hasError());
        // After the abort the jBPM process info and the workflow record are both gone.
        assertFalse(JbpmUtils.checkIfProcessInfoExistsFor(pid));
        assertNull(record(pid));
        assertTrue(inTransaction(() -> facade().lookupActiveWorkflowInstancesBy(systemUser(), collector(), ORDER, 61L)).isEmpty());
        assertTrue(inTransaction(() -> facade().lookupNamedWorkflowInstancesBy(systemUser(), collector(), ORDER, 61L, ORDER_FLOW)).isEmpty());
        // The same id is no longer reported as active.
        assertFalse(inTransaction(() -> facade().verifyWorkflowProcessesAreActive(systemUser(), collector(), Collections.singletonList(pid))));
    }

    // the rules it rests on

    @Test
    public void abortingAnUnknownProcessPutsTheFailureInTheCollector() {
        MessageCollector mc = collector();

        // The unit of work itself does not fail, because the single-argument inTransaction would
        // throw an AssertionError on an error in its own collector. The failure lands only in mc.
        inTransaction(() -> facade().abortProcess(systemUser(), mc, 6999L));

        assertTrue(mc.hasError());
        // The message names the unknown id, 6999.
        assertTrue(mc.toString(), mc.toString().contains("6999"));
    }
}
