package com.talbero.workflow.business;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.service.WorkflowLifecycleService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.*;

/**
 * Job 1: loading the system-provided resource groups, behind the licence at the loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceSystemLoadTest extends WorkflowTestSupport {

    @BeforeClass
    public static void start() {
        startContext("test-resources-context.xml");
    }

    @Test
    public void aLicenceRefusedStartLoadsNothing() {
        WorkflowLifecycleService service = (WorkflowLifecycleService) Roastery.getBean("workflowLifecycleService");
        inTransaction(() -> service.initialize(null));
        assertNull(inTransaction(() -> ResourceGroup.getSystemResourceGroupByName("TestOrders")));
    }

    @Test
    public void loadStoresAndCachesGroupsAndSkipsClasspathAndTestBeans() {
        MessageCollector mc = load();
        assertFalse(mc.toString(), mc.hasError());
        inTransaction(() -> {
            ResourceGroup group = ResourceGroup.getSystemResourceGroupByName("TestOrders");
            assertEquals(2, group.getResgrpResourcesToGroups().size());
            CompiledResource cr = group.getLatestCompiledResourceInstance();
            assertEquals(Integer.valueOf(0), cr.getCrVersionNumber());
            assertTrue(cr.getCrCompiledResourceData().length > 0);
            IJbpmCompiledResourcesCacheManager cache = (IJbpmCompiledResourcesCacheManager) Roastery.getBean("compiledResourcesCacheManager");
            assertEquals(cr.getCrGkey(), cache.getCompiledResourceGkeyFor(group));
            assertNull(ResourceGroup.getSystemResourceGroupByName("TestClasspathRules"));
            assertNull(ResourceGroup.getSystemResourceGroupByName("TestOnlyRules"));
        });
    }

    @Test
    public void reloadKeepsTheVersionOfUnchangedFilesAndRaisesItOnAChange() throws Exception {
        File drl = File.createTempFile("changing", ".drl");
        drl.deleteOnExit();
        Files.write(drl.toPath(), "package com.talbero.workflow.test\nrule \"one\" when String() then end\n".getBytes());
        Resources bean = (Resources) Roastery.getBean("TestOrders");
        bean.setResources(Collections.singletonMap("file:" + drl.getAbsolutePath(), "org.drools.builder.ResourceType.DRL"));
        load();
        int first = version();
        load();
        assertEquals(first, version());
        Files.write(drl.toPath(), "package com.talbero.workflow.test\nrule \"two\" when Integer() then end\n".getBytes());
        load();
        assertEquals(first + 1, version());
    }

    @Test
    public void beanWithoutGroupNameIsAProgrammingFailure() {
        DefaultListableBeanFactory factory = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) PortalApplicationContext.getBeanFactory()).getBeanFactory();
        factory.registerSingleton("Nameless", new Resources());
        try {
            MessageCollector mc = load();
            assertTrue(mc.hasError());
            assertTrue(mc.toString(), mc.toString().contains("Nameless"));
        } finally {
            factory.destroySingleton("Nameless");
        }
    }

    private static MessageCollector load() {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        DefaultResourceSystemLoader loader = new DefaultResourceSystemLoader();
        loader.setResourceGroupLoader(new ResourceGroupLoader());
        inTransaction(() -> loader.loadAllSystemProvidedResources(UserContextUtils.getSystemUserContext(), mc));
        return mc;
    }

    private static int version() {
        return inTransaction(() -> ResourceGroup.getSystemResourceGroupByName("TestOrders").getLatestCompiledResourceInstance().getCrVersionNumber());
    }
}
