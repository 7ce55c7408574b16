package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.ResourceGroupLoader;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the tests that run processes through the wiring: the context with the TestOrders
 * (OrderFlow) and TestEngine (HoldFlow, LaunchFlow, SplitFlow) groups stored and compiled, and short ways to
 * start processes for an Order and send them events, each call in its own unit of work as the
 * server's callers make them.
 */
public abstract class WorkflowProcessTestSupport extends WorkflowTestSupport {

    /**
     * Waits for "OrderReleased", then ends (group TestOrders).
     */
    public static final String ORDER_FLOW = "com.talbero.test.OrderFlow";
    /**
     * Waits for "OrderHeld", then runs the work item "TestHold" (group TestEngine).
     */
    public static final String HOLD_FLOW = "com.talbero.test.HoldFlow";
    /**
     * Launches the sub-workflow named by its variable SUB_PROCESS_NAME from TestOrders, then waits
     * for "OrderReleased" (group TestEngine).
     */
    public static final String LAUNCH_FLOW = "com.talbero.test.LaunchFlow";
    /**
     * Waits for "OrderPicked", then runs the work item "TestGate", and for "OrderPacked" on a
     * parallel branch (group TestEngine).
     */
    public static final String SPLIT_FLOW = "com.talbero.test.SplitFlow";
    /**
     * The entity type the processes run for.
     */
    public static final String ORDER = "Order";

    /**
     * Loads the context and stores the test groups as the system loader does; call from a
     * BeforeClass method.
     */
    protected static void startEngine() {
        startContext("test-resources-context.xml", "test-engine-context.xml");
        inTransaction(() -> {
            ResourceGroupLoader loader = new ResourceGroupLoader();
            loader.saveResourceGroup(systemUser(), group("TestOrders"));
            loader.saveResourceGroup(systemUser(), group("TestEngine"));
        });
    }

    /**
     * Starts a process for the Order through the facade; fails on a message in the collector.
     *
     * @return the process id
     */
    @NotNull
    protected static Long start(@NotNull String inGroup, @NotNull String inProcess, long inOrderGkey) {
        MessageCollector mc = collector();
        Serializable pid = start(mc, group(inGroup), inProcess, params(inOrderGkey));
        if (pid == null || mc.hasError()) {
            throw new AssertionError("Process " + inProcess + " did not start: " + mc);
        }
        return (Long) pid;
    }

    /**
     * Starts a process through the facade with the unit of work's collector, as the README tells
     * callers; copies that collector's messages into the given one.
     *
     * @return the process id, null if it did not start
     */
    @Nullable
    protected static Serializable start(@NotNull MessageCollector inCollector, @NotNull IResources inGroup, @NotNull String inProcess,
                                        @NotNull Map<String, Object> inParams) {
        PersistenceTemplate<Serializable> template = inTransaction(systemUser(), () -> facade().startProcessInstance(systemUser(),
                TransactionParms.getBoundParms().getMessageCollector(), inGroup, inProcess, inParams));
        MessageCollectorUtils.appendMessages(inCollector, template.getMessageCollector());
        return template.getResult();
    }

    /**
     * @return the process variables naming the Order
     */
    @NotNull
    protected static Map<String, Object> params(long inOrderGkey) {
        Map<String, Object> params = new HashMap<>();
        params.put("WORKFLOW_ENTITY_TYPE", ORDER);
        params.put("WORKFLOW_ENTITY_GKEY", inOrderGkey);
        return params;
    }

    /**
     * Sends an event of the type about the Order to the process through the facade.
     *
     * @return the messages of the send
     */
    @NotNull
    protected static MessageCollector send(@NotNull String inEventType, long inOrderGkey, @NotNull Long inProcessId) {
        MessageCollector mc = collector();
        inTransaction(() -> facade().sendEvent(systemUser(), mc, inEventType, new TestBusEvent(inEventType, ORDER, inOrderGkey), inProcessId));
        return mc;
    }

    /**
     * @return the workflow record of the process, null if there is none
     */
    @Nullable
    protected static WorkflowProcessInstance record(@NotNull Long inProcessId) {
        return inTransaction(() -> WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId));
    }

    @NotNull
    protected static IWorkflowBizFacade facade() {
        return (IWorkflowBizFacade) Roastery.getBean("workflowBizFacade");
    }

    @NotNull
    protected static IWorkflowManager manager() {
        return (IWorkflowManager) Roastery.getBean("workflowManager");
    }

    @NotNull
    protected static IResources group(@NotNull String inName) {
        return (IResources) Roastery.getBean(inName);
    }

    @NotNull
    protected static MessageCollector collector() {
        return MessageCollectorFactory.createMessageCollector();
    }

    @NotNull
    protected static UserContext systemUser() {
        return UserContextUtils.getSystemUserContext();
    }
}
