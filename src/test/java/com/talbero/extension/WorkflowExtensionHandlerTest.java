package com.talbero.extension;

import com.talbero.extension.business.Extension;
import com.talbero.extension.portal.ExtensionBeanUtils;
import com.talbero.extension.portal.IExtensionAdminBizFacade;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.scope.ScopeNode;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionContext;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionHandler;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionResponse;
import com.talbero.workflow.extension.WorkflowExtensionTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: workflow task interceptors (Groovy code extensions) run through WorkflowExtensionHandler,
 * and the extension queries of the resource group form.
 */
public class WorkflowExtensionHandlerTest extends WorkflowTestSupport {

    @BeforeClass
    public static void setUp() {
        startContext();
        inTransaction(() -> {
            ScopeNode parent = scopeNode(2L, "OPR", null);
            ScopeNode child = scopeNode(3L, "CPX", parent);
            _parentGkey = parent.getScopeGkey();
            _childGkey = child.getScopeGkey();
            String workflowType = WorkflowExtensionTypes.WORKFLOW_CODE_EXTENSION.getTypeId();
            extension("EchoInterceptor", workflowType, interceptor("EchoInterceptor", "result.put('from', 'global')"), 1L, null);
            extension("EchoInterceptor", workflowType, interceptor("EchoInterceptor", "result.put('from', 'child')"), 3L, _childGkey);
            extension("FailingInterceptor", workflowType, interceptor("FailingInterceptor", "throw new IllegalStateException('boom')"), 1L, null);
            extension("ParentExt", workflowType, "class ParentExt {}", 2L, _parentGkey);
            extension("OtherTypeExt", "OTHER_TYPE", "class OtherTypeExt {}", 1L, null);
        });
        _childUser = new UserContext("tester", new ScopeCoordinates(Arrays.asList(_parentGkey, _childGkey)), null);
    }

    @Test
    public void interceptorRunsAndMostSpecificScopeWins() {
        WorkflowExtensionResponse response = run(_childUser, "EchoInterceptor").getResult();
        assertTrue(response.isOk());
        assertEquals(Map.of("in", 5, "from", "child"), response.getWorkflowResponseProperties());
    }

    @Test
    public void failingInterceptorGivesCannotCompleteTask() {
        PersistenceTemplate<WorkflowExtensionResponse> pt = run(UserContextUtils.getSystemUserContext(), "FailingInterceptor");
        assertTrue(pt.getMessageCollector().containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_COMPLETE_TASK));
    }

    @Test
    public void unknownNameGivesResponseNotOk() {
        assertFalse(run(_childUser, "NoSuchInterceptor").getResult().isOk());
    }

    @Test
    public void facadeQueriesFollowScope() {
        IExtensionAdminBizFacade facade = ExtensionBeanUtils.getExtensionAdminBizFacade();
        UserContext system = UserContextUtils.getSystemUserContext();
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        String type = WorkflowExtensionTypes.WORKFLOW_CODE_EXTENSION.getTypeId();

        assertEquals(Arrays.asList("EchoInterceptor@1", "FailingInterceptor@1"),
                extensions(facade.getScopedQueryExtensionsForScopedTrigger(system, mc, 1, null, type)));
        assertEquals(Arrays.asList("EchoInterceptor@1", "EchoInterceptor@3", "FailingInterceptor@1", "ParentExt@2"),
                extensions(facade.getScopedQueryExtensionsForScopedTrigger(system, mc, 3, _childGkey, type)));

        assertEquals(Collections.singletonList("OPR"), scopeNames(facade.getScopeChildrenLovKeysQuery(system, mc, 2)));
        UserContext parentUser = new UserContext("tester", new ScopeCoordinates(Collections.singletonList(_parentGkey)), null);
        assertEquals(Collections.singletonList("OPR/CPX"), scopeNames(facade.getScopeChildrenLovKeysQuery(parentUser, mc, 3)));
        assertFalse(mc.hasError());

        assertNull(facade.getScopeChildrenLovKeysQuery(system, mc, 9));
        assertTrue(mc.hasError());
    }

    private static PersistenceTemplate<WorkflowExtensionResponse> run(UserContext inUser, String inClassName) {
        WorkflowExtensionHandler handler = (WorkflowExtensionHandler) PortalApplicationContext.getBean("workflowExtensionHandler");
        WorkflowExtensionContext context = WorkflowExtensionContext.createExtensionContext(inUser, inClassName);
        context.setWorkflowProperties(Map.of("in", 5));
        return inTransaction(inUser, () -> handler.execute(context));
    }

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
        ext.setExtLanguage("GROOVY");
        ext.setExtContents(inSource);
        ext.setExtScopeLevel(inLevel);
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

    private static List<String> extensions(DomainQuery inQuery) {
        return inTransaction(() -> ((List<?>) HibernateApi.getInstance().findEntitiesByDomainQuery(inQuery)).stream()
                .map(e -> ((Extension) e).getExtName() + "@" + ((Extension) e).getExtScopeLevel())
                .sorted().collect(Collectors.toList()));
    }

    private static List<String> scopeNames(DomainQuery inQuery) {
        return inTransaction(() -> ((List<?>) HibernateApi.getInstance().findEntitiesByDomainQuery(inQuery)).stream()
                .map(n -> ((ScopeNode) n).getPathName()).collect(Collectors.toList()));
    }

    private static Long _parentGkey;
    private static Long _childGkey;
    private static UserContext _childUser;
}
