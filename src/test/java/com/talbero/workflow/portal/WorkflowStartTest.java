/*
 * Checks starting a process for an entity through the facade. A good start leaves a running
 * process, its session and a record naming the entity; a failing start gives no id and leaves a
 * message in the collector. startUp only loads the context and stores the groups, so each test
 * starts its own processes with its own Order gkey. The three-argument start throws when the start
 * fails. The four-argument start returns null and copies the messages into the given collector,
 * which is what the failing cases check.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.JbpmUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Starting a workflow process for an entity through the biz facade.
 */
public class WorkflowStartTest extends WorkflowProcessTestSupport {

    @BeforeClass
    public static void startUp() {
        startEngine();
    }

    @Test
    public void startRunsTheProcessAndRecordsItForTheEntity() {
        // Order 41 is used by this test alone.
        Long pid = start("TestOrders", ORDER_FLOW, 41L);

        assertTrue(JbpmUtils.checkIfProcessInfoExistsAndIsNotCompleteOrAbortedFor(pid));
        inTransaction(() -> {
            WorkflowProcessInstance wpi = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(pid);
            // The record name is the process name without its package, followed by the entity type
            // and gkey: ORDER_FLOW for Order 41 gives OrderFlow(Order[41]).
            assertEquals("OrderFlow(Order[41])", wpi.getWpiProcessName());
            assertEquals(ORDER, wpi.getWpiEntityType());
            assertEquals(Long.valueOf(41L), wpi.getWpiEntityGkey());
            assertTrue(JbpmUtils.checkIfSessionInfoExistsFor(wpi.getWpiSessionId()));
            ResourceGroup group = ResourceGroup.getSystemResourceGroupByName("TestOrders");
            // The process runs against the newest compiled resource of the stored TestOrders
            // group.
            assertEquals(group.getLatestCompiledResourceInstance(), wpi.getWpiCompiledResource());
        });
    }

    // the rules it rests on

    @Test
    public void aGroupThatIsNotStoredIsReportedInTheCollector() {
        MessageCollector mc = collector();
        // This group is built directly instead of being taken from the context, so no group of
        // this name is stored.
        IResources unknown = new Resources("NoSuchGroup", IResources.ExecutionType.DATABASE, Collections.<String, String>emptyMap());

        // start returns the template's result, which is null because the facade started nothing.
        assertNull(start(mc, unknown, ORDER_FLOW, params(42L)));
        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.RESOURCE_GROUP_NOT_FOUND));
    }

    @Test
    public void aProcessWithoutItsEntityDoesNotStart() {
        MessageCollector mc = collector();
        Map<String, Object> params = params(43L);
        // Removing the gkey leaves only the entity type, and the message text then shows
        // wfEntityGkey=null.
        params.remove("WORKFLOW_ENTITY_GKEY");

        Serializable pid = start(mc, group("TestOrders"), ORDER_FLOW, params);

        assertNull(pid);
        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE));
        assertTrue(mc.toString(), mc.toString().contains("wfEntityGkey=null"));
    }

    @Test
    public void theRecordNamesTheProcessWithoutItsPackage() {
        // Both calls give the same name: the a.b. package is dropped, and a name with no package
        // stays as it is.
        assertEquals("Shipment(Unit[42])", WorkflowProcessInstance.makeWorkflowProcessInstanceName("a.b.Shipment", "Unit", 42L));
        assertEquals("Shipment(Unit[42])", WorkflowProcessInstance.makeWorkflowProcessInstanceName("Shipment", "Unit", 42L));
    }
}
