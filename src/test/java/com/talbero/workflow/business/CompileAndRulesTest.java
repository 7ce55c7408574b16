/*
 * Checks that compiling a resource group stores a new compiled version which the cache can reload,
 * that DRL parse errors name their file, and that business rules fire through both the facade and
 * the manager. The class starts a context with the test bean file and saves the TestOrders group
 * once, so every test shares that stored group.
 */
package com.talbero.workflow.business;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.api.IBusinessRuleManager;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IBusinessRuleBizFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Compiling a group into a cached knowledge base, and running business rules.
 */
public class CompileAndRulesTest extends WorkflowTestSupport {

    @BeforeClass
    public static void start() {
        startContext("test-resources-context.xml");
        // Done in a system-user unit of work, so any error collected while saving the group fails
        // the whole class before any test runs.
        inTransaction(() -> new ResourceGroupLoader().saveResourceGroup(UserContextUtils.getSystemUserContext(), (IResources) Roastery.getBean("TestOrders")));
    }

    @Test
    public void compileStoresANewVersionAndAnEmptyCacheIsFilledFromTheStoredBytes() {
        IWorkflowManager manager = (IWorkflowManager) Roastery.getBean("workflowManager");
        JbpmCompiledResourcesCacheManagerImpl cache = (JbpmCompiledResourcesCacheManagerImpl) Roastery.getBean("compiledResourcesCacheManager");
        inTransaction(() -> {
            ResourceGroup group = ResourceGroup.getSystemResourceGroupByName("TestOrders");
            // The version is read before compiling so the test can check that compileResourcesFor
            // raises it by exactly one, e.g. 3 becomes 4.
            int before = group.getResgrpVersionNumber();
            CompiledResource cr = manager.compileResourcesFor(group, "tester");
            assertEquals(before + 1, cr.getCrVersionNumber().intValue());
            assertEquals(cr.getCrGkey(), group.getLatestCompiledResourceInstance().getCrGkey());
            // Clearing first means the knowledge base can only come from the compiled bytes stored
            // for the group.
            cache.clearCache();
            assertNotNull(cache.getKnowledgeBaseFor(group));
            // The gkey match shows the reload used the compiled resource just created, not an
            // older one.
            assertEquals(cr.getCrGkey(), cache.getCompiledResourceGkeyFor(group));
        });
    }

    @Test
    public void aBrokenDrlIsReportedWithItsFileName() {
        inTransaction(() -> {
            Resource broken = new Resource("broken.drl", "broken.drl", "org.drools.builder.ResourceType.DRL", false, "tester");
            broken.setResContent("rule \"broken\" when then nonsense(".getBytes());
            HibernateApi.getInstance().save(broken);
            // This group is never saved; compileResources is called on it directly.
            ResourceGroup group = new ResourceGroup("BrokenGroup", false, "tester", 1L);
            group.getResgrpResourcesToGroups().add(broken);
            try {
                group.compileResources("tester");
                // fail throws an AssertionError, which the BizFailure catch below does not
                // swallow.
                fail("a broken DRL must not compile");
            } catch (BizFailure bf) {
                assertEquals(WorkflowPropertyKeys.WORKFLOW_CANNOT_PARSE_RESOURCES, bf.getMessageKey());
                // The full stack trace is also the assertion message, so a failure shows where the
                // file name was expected.
                assertTrue(ExceptionUtils.getFullStackTrace(bf), ExceptionUtils.getFullStackTrace(bf).contains("broken.drl"));
            }
        });
    }

    @Test
    public void rulesOfTheEffectiveGroupFireWithTheirGlobal() {
        IBusinessRuleBizFacade facade = (IBusinessRuleBizFacade) Roastery.getBean("businessRuleBizFacade");
        List<Object> results = new ArrayList<>();
        Map<String, Object> globals = Collections.singletonMap("results", results);
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The facade reports to mc rather than throwing, so errors are checked on mc and not on
        // the unit of work's collector.
        inTransaction(() -> facade.execute(UserContextUtils.getSystemUserContext(), mc, (IResources) Roastery.getBean("TestOrders"),
                Arrays.asList("AB", "ORDER-1"), globals));
        assertFalse(mc.toString(), mc.hasError());
        // Of the two facts, only "ORDER-1" ends up in the results global.
        assertEquals(Collections.singletonList("ORDER-1"), results);

        MessageCollector unknown = MessageCollectorFactory.createMessageCollector();
        // A group name with no stored group must be reported through the collector as
        // RESOURCE_GROUP_NOT_FOUND.
        inTransaction(() -> facade.execute(UserContextUtils.getSystemUserContext(), unknown, new Resources("NoSuchGroup", IResources.ExecutionType.DATABASE,
                Collections.<String, String>emptyMap()), new ArrayList<>(), globals));
        assertTrue(unknown.containsMessage(WorkflowPropertyKeys.RESOURCE_GROUP_NOT_FOUND));
    }

    @Test
    public void classpathResourcesRunWithoutTheDatabase() {
        IBusinessRuleManager manager = (IBusinessRuleManager) Roastery.getBean("businessRuleManager");
        List<Object> results = new ArrayList<>();
        // Called outside any unit of work, because classpath resources are run without reading the
        // database; the facts list is a mutable copy.
        manager.execute((IResources) Roastery.getBean("TestClasspathRules"), new ArrayList<Object>(Arrays.asList("LONG-CODE", "X")),
                Collections.<String, Object>singletonMap("results", results));
        assertEquals(Collections.singletonList("LONG-CODE"), results);
    }
}
