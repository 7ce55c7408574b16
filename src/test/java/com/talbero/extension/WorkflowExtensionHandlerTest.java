/*
 * Runs workflow task interceptors through the handler bean against a fresh database seeded once
 * per class with two scope nodes and three Groovy extensions. Each test goes through run, which
 * builds an extension context for a user and class name, hands it the properties {in=5} and
 * returns the unit-of-work template, so results and collected messages can both be checked. The
 * EchoInterceptor pair differs only in scope, which lets the tests see which copy the handler
 * picks for a given user.
 */
package com.talbero.extension;

import com.talbero.extension.business.Extension;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.scope.ScopeNode;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionContext;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionHandler;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionResponse;
import com.talbero.workflow.extension.WorkflowExtensionTypes;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Workflow task interceptors (Groovy code extensions) run through WorkflowExtensionHandler.
 */
public class WorkflowExtensionHandlerTest extends WorkflowTestSupport {

    @BeforeClass
    public static void setUp() {
        startContext();
        // The nodes and extensions are saved in one system-user unit of work, which throws an
        // AssertionError if anything lands in its collector.
        inTransaction(() -> {
            ScopeNode parent = scopeNode(2L, "OPR", null);
            ScopeNode child = scopeNode(3L, "CPX", parent);
            // The gkeys are read after save, so they are the values the extensions and the user's
            // coordinates refer to.
            _parentGkey = parent.getScopeGkey();
            _childGkey = child.getScopeGkey();
            String workflowType = WorkflowExtensionTypes.WORKFLOW_CODE_EXTENSION.getTypeId();
            // Global copy: scope level 1 with no scope gkey.
            extension("EchoInterceptor", workflowType, interceptor("EchoInterceptor", "result.put('from', 'global')"), 1L, null);
            // Child-scoped copy at level 3, tied to the child node; same name, different marker
            // value.
            extension("EchoInterceptor", workflowType, interceptor("EchoInterceptor", "result.put('from', 'child')"), 3L, _childGkey);
            extension("FailingInterceptor", workflowType, interceptor("FailingInterceptor", "throw new IllegalStateException('boom')"), 1L, null);
        });
        // Coordinates list the parent then the child gkey, which places this user at the child
        // node.
        _childUser = new UserContext("tester", new ScopeCoordinates(Arrays.asList(_parentGkey, _childGkey)), null);
    }

    @Test
    public void interceptorRunsAndMostSpecificScopeWins() {
        WorkflowExtensionResponse response = run(_childUser, "EchoInterceptor").getResult();
        assertTrue(response.isOk());
        // The interceptor copies its input into a HashMap before adding "from", so the input key
        // survives. The value "child" shows the level-3 copy was chosen over the global one.
        assertEquals(Map.of("in", 5, "from", "child"), response.getWorkflowResponseProperties());
    }

    @Test
    public void failingInterceptorGivesCannotCompleteTask() {
        // The system user is used here, so only the global FailingInterceptor can apply.
        PersistenceTemplate<WorkflowExtensionResponse> pt = run(UserContextUtils.getSystemUserContext(), "FailingInterceptor");
        assertTrue(pt.getMessageCollector().containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_COMPLETE_TASK));
    }

    @Test
    public void unknownNameGivesResponseNotOk() {
        assertFalse(run(_childUser, "NoSuchInterceptor").getResult().isOk());
    }

    /**
     * Uses the two-argument inTransaction, which does not fail on collected errors, so callers can
     * inspect them.
     */
    private static PersistenceTemplate<WorkflowExtensionResponse> run(UserContext inUser, String inClassName) {
        WorkflowExtensionHandler handler = (WorkflowExtensionHandler) PortalApplicationContext.getBean("workflowExtensionHandler");
        WorkflowExtensionContext context = WorkflowExtensionContext.createExtensionContext(inUser, inClassName);
        // Map.of gives an immutable map, which is why the generated interceptor copies it before
        // writing.
        context.setWorkflowProperties(Map.of("in", 5));
        return inTransaction(inUser, () -> handler.execute(context));
    }

    /**
     * The Groovy class name is the same as the extension name that run passes in.
     */
    private static String interceptor(String inClassName, String inBody) {
        return "import com.talbero.workflow.business.extension.handlers.AbstractWorkflowCallback\n"
                + "class " + inClassName + " extends AbstractWorkflowCallback {\n"
                + "    Map<String, Object> execute(Map<String, Object> inProps) {\n"
                + "        Map<String, Object> result = new HashMap<String, Object>(inProps)\n"
                + "        " + inBody + "\n"
                + "        return result\n"
                + "    }\n"
                + "}\n";
    }

    private static void extension(String inName, String inType, String inSource, Long inLevel, Long inScopeGkey) {
        Extension ext = new Extension();
        ext.setExtName(inName);
        ext.setExtTypeId(inType);
        ext.setExtContents(inSource);
        ext.setExtScopeLevel(inLevel);
        // A null scope gkey stays null; any other value is stored as its decimal string, e.g. 3
        // becomes "3".
        ext.setExtScopeGkey(inScopeGkey == null ? null : String.valueOf(inScopeGkey));
        HibernateApi.getInstance().save(ext);
    }

    private static ScopeNode scopeNode(Long inLevel, String inName, ScopeNode inParent) {
        ScopeNode node = new ScopeNode();
        node.setScopeLevel(inLevel);
        node.setScopeName(inName);
        node.setScopeParent(inParent);
        HibernateApi.getInstance().save(node);
        return node;
    }

    private static Long _parentGkey;
    private static Long _childGkey;
    private static UserContext _childUser;
}
