/*
 * Loads the system-provided resource groups by building a DefaultResourceSystemLoader with a
 * ResourceGroupLoader and running it in a system-user unit of work. Tests then inspect the stored
 * groups, their compiled versions and the compiled-resources cache. The methods run in name order
 * against one in-memory database for the class, so stored rows carry over between tests. The
 * licence test therefore runs before any load, and loadStores… still sees version 0 of TestOrders
 * even though beanWithout… loaded it earlier, because an unchanged group keeps its version. Beans
 * added through register are destroyed after each test, but their stored rows stay.
 */
package com.talbero.workflow.business;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.service.WorkflowLifecycleService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.*;

/**
 * Loading the system-provided resource groups, behind the licence at the loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceSystemLoadTest extends WorkflowTestSupport {

    @BeforeClass
    public static void start() {
        // The counter in startContext gives this class its own jdbc:h2:mem:wfN database, so
        // nothing stored here is seen by other test classes.
        startContext("test-resources-context.xml");
    }

    @Test
    public void aLicenceRefusedStartLoadsNothing() {
        WorkflowLifecycleService service = (WorkflowLifecycleService) Roastery.getBean("workflowLifecycleService");
        // With a null argument the lifecycle service's start stores no system group, as the next
        // line checks.
        inTransaction(() -> service.initialize(null));
        assertNull(inTransaction(() -> ResourceGroup.getSystemResourceGroupByName("TestOrders")));
    }

    @Test
    public void loadStoresAndCachesGroupsAndSkipsClasspathAndTestBeans() {
        MessageCollector mc = load();
        assertFalse(mc.toString(), mc.hasError());
        inTransaction(() -> {
            ResourceGroup group = ResourceGroup.getSystemResourceGroupByName("TestOrders");
            // TestOrders links exactly two resources.
            assertEquals(2, group.getResgrpResourcesToGroups().size());
            CompiledResource cr = group.getLatestCompiledResourceInstance();
            // The first compilation of a group is version 0, and the earlier load in beanWithout…
            // did not raise it.
            assertEquals(Integer.valueOf(0), cr.getCrVersionNumber());
            assertTrue(cr.getCrCompiledResourceData().length > 0);
            IJbpmCompiledResourcesCacheManager cache = (IJbpmCompiledResourcesCacheManager) Roastery.getBean("compiledResourcesCacheManager");
            // The cache answers with the gkey of the group's latest compiled resource, so it
            // matches the row just read.
            assertEquals(cr.getCrGkey(), cache.getCompiledResourceGkeyFor(group));
            // Neither of these groups is stored by the load.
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
        // The map goes from a file: URL to the resource type name, and it replaces all TestOrders
        // resources with this one temporary file.
        bean.setResources(Collections.singletonMap("file:" + drl.getAbsolutePath(), "org.drools.builder.ResourceType.DRL"));
        load();
        int first = version("TestOrders");
        // A second load of the same bytes keeps the version: with first = 0 it stays 0.
        load();
        assertEquals(first, version("TestOrders"));
        Files.write(drl.toPath(), "package com.talbero.workflow.test\nrule \"two\" when Integer() then end\n".getBytes());
        load();
        // Changing the file's content raises the version by exactly one, from 0 to 1 in that
        // example.
        assertEquals(first + 1, version("TestOrders"));
    }

    @Test
    public void groupsSharingANewFileAreBothRecompiled() throws Exception {
        File kept = drl("package t\nrule \"kept\" when String() then end\n");
        File added = drl("package t\nrule \"added\" when Integer() then end\n");
        Resources one = register("SharedOne", kept);
        Resources two = register("SharedTwo", kept);
        load();
        int versionOne = version("SharedOne");
        int versionTwo = version("SharedTwo");
        Map<String, String> both = new HashMap<>();
        both.put("file:" + kept.getAbsolutePath(), DRL);
        both.put("file:" + added.getAbsolutePath(), DRL);
        one.setResources(both);
        // Both groups now list the same two files, one of them new, and both beans are changed
        // before the single load below.
        two.setResources(both);

        assertFalse(load().hasError());
        assertEquals(versionOne + 1, version("SharedOne"));
        // Each group sharing the new file is recompiled once, so each version rises by exactly one
        // and neither group is skipped.
        assertEquals(versionTwo + 1, version("SharedTwo"));
    }

    @Test
    public void groupThatDoesNotCompileIsCollectedAndTheLoadGoesOn() throws Exception {
        // The rule text does not parse, so compiling this group fails.
        register("Broken", drl("package t\nrule \"broken\" when then String( end\n"));

        MessageCollector mc = load();

        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_PARSE_RESOURCES));
        // The load records the parse failure and goes on: TestOrders is still stored.
        assertNotNull(inTransaction(() -> ResourceGroup.getSystemResourceGroupByName("TestOrders")));
    }

    @Test
    public void fileThatCannotBeReadKeepsTheStoredContent() throws Exception {
        File vanishing = drl("package t\nrule \"vanishing\" when String() then end\n");
        byte[] content = Files.readAllBytes(vanishing.toPath());
        register("Vanishing", vanishing);
        load();
        // After the first load has stored the file's bytes, the file is removed, so the next load
        // cannot read it.
        assertTrue(vanishing.delete());

        load();

        // The stored content still equals the bytes read before the delete; the second load did
        // not overwrite it.
        assertArrayEquals(content, inTransaction(() -> Resource.getResourceByName("file:" + vanishing.getAbsolutePath()).get(0).getResContent()));
    }

    @Test
    public void streamThatReadsShortBlocksIsReadWhole() throws Exception {
        StringBuilder rules = new StringBuilder("package t\n");
        // The fixed seed makes the roughly 200000 characters of comment lines the same on every
        // run.
        Random random = new Random(1);
        while (rules.length() < 200000) {
            rules.append("// ").append(Long.toHexString(random.nextLong())).append('\n');
        }
        File jar = File.createTempFile("rules", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("rules.drl"));
            out.write(rules.toString().getBytes());
        }

        // The path is a jar: URL to the entry, and getFileContent has to join every block the jar
        // stream hands back to return the full content.
        byte[] read = ResourceGroupLoader.getFileContent(new File("jar:file:" + jar.getAbsolutePath() + "!/rules.drl"));

        assertArrayEquals(rules.toString().getBytes(), read);
    }

    @Test
    public void beanWithoutGroupNameIsAProgrammingFailure() {
        DefaultListableBeanFactory factory = beanFactory();
        // A Resources bean with no group name is registered, so the load has one bean it cannot
        // place.
        factory.registerSingleton("Nameless", new Resources());
        try {
            MessageCollector mc = load();
            assertTrue(mc.hasError());
            // The error names the bean, here "Nameless".
            assertTrue(mc.toString(), mc.toString().contains("Nameless"));
        } finally {
            // Removed in finally so later tests, which load again, never meet the nameless bean,
            // even when an assertion fails.
            factory.destroySingleton("Nameless");
        }
    }

    @After
    public void removeRegisteredGroups() {
        // Destroys only the singletons this test registered; rows they stored stay in the
        // database.
        for (String name : _registered) {
            beanFactory().destroySingleton(name);
        }
        _registered.clear();
    }

    private static MessageCollector load() {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // A new loader for each call, wired with its group loader. The collector is returned
        // instead of asserted, so each test decides which errors it expects.
        DefaultResourceSystemLoader loader = new DefaultResourceSystemLoader();
        loader.setResourceGroupLoader(new ResourceGroupLoader());
        inTransaction(() -> loader.loadAllSystemProvidedResources(UserContextUtils.getSystemUserContext(), mc));
        return mc;
    }

    private static int version(String inGroup) {
        // Reads the latest compiled version of a stored system group in its own unit of work; the
        // group must already be stored.
        return inTransaction(() -> ResourceGroup.getSystemResourceGroupByName(inGroup).getLatestCompiledResourceInstance().getCrVersionNumber());
    }

    private static DefaultListableBeanFactory beanFactory() {
        // Reaches the Spring bean factory under the portal context so tests can register and
        // destroy singletons at run time; the next load picks them up, as the Broken and Nameless
        // tests show.
        return (DefaultListableBeanFactory) ((ConfigurableApplicationContext) PortalApplicationContext.getBeanFactory()).getBeanFactory();
    }

    private Resources register(String inGroup, File inDrl) {
        Resources resources = new Resources();
        resources.setResourceGroupName(inGroup);
        resources.setResources(Collections.singletonMap("file:" + inDrl.getAbsolutePath(), DRL));
        // The bean name is the group name, which is also the name the after-method destroys.
        beanFactory().registerSingleton(inGroup, resources);
        _registered.add(inGroup);
        return resources;
    }

    private static File drl(String inContent) throws Exception {
        File drl = File.createTempFile("rules", ".drl");
        // The temporary rule files are removed when the JVM exits.
        drl.deleteOnExit();
        Files.write(drl.toPath(), inContent.getBytes());
        return drl;
    }

    /**
     * JUnit creates a new instance for each test method, so this list only ever holds the current
     * test's group names.
     */
    private final List<String> _registered = new ArrayList<>();
    private static final String DRL = "org.drools.builder.ResourceType.DRL";
}
