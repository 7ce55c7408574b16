/*
 * Creates, updates, deletes and recompiles resources and resource groups through the workflow biz
 * facade. Each call runs in a system-user unit of work, and gkeys are then read back by
 * unique-name queries. The latest compiled version of a group shows whether a change recompiled
 * it. All tests share one in-memory database for the class, so each uses its own resource and
 * group names. Refusals are checked in the collector that call builds.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Maintaining resources and groups through the workflow biz facade.
 */
public class ResourceMaintenanceTest extends WorkflowTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    @Test
    public void resourcesAndGroupsAreCreatedUpdatedAndRecompiled() {
        Long rule = createResource("rule-a.drl", RULE_A);
        // A second create with the same name is refused with DUPLICATE_RESOURCE_WITH_NAME.
        assertTrue(createResourceMessages("rule-a.drl", RULE_A).containsMessage(WorkflowPropertyKeys.DUPLICATE_RESOURCE_WITH_NAME));
        Long group = createGroup("GroupA", rule);
        // The version right after the group was created, the base for the later counts.
        int created = latestVersion(group);

        FieldChanges update = new FieldChanges();
        // New content for a resource of the group recompiles the group: if created is 0 it becomes
        // 1.
        update.setFieldChange(RES_CONTENT, RULE_B.getBytes());
        assertNoError(call(mc -> facade().createOrUpdateResource(user(), mc, rule, update)));
        assertEquals(created + 1, latestVersion(group));

        // An explicit compile raises it once more, to created + 2.
        assertNoError(call(mc -> facade().compileResourceGroupResources(user(), mc, new Serializable[]{group})));
        assertEquals(created + 2, latestVersion(group));
    }

    @Test
    public void aResourceOfTwoGroupsIsNotDeletedAndAGroupDeleteKeepsItsResources() {
        Long shared = createResource("shared.drl", RULE_A);
        Long first = createGroup("SharedOne", shared);
        Long second = createGroup("SharedTwo", shared);
        int secondVersion = latestVersion(second);
        MessageCollector refused = call(mc -> facade().deleteResourceAndUpdateRelatedGroupVersions(user(), mc, new Serializable[]{shared}));
        // The resource belongs to two groups, so deleting it is refused.
        assertTrue(refused.containsMessage(WorkflowPropertyKeys.WORKFLOW_WFRG_CANNOT_BE_DELETED_ASSOCIATED_TO_MANY_GROUPS));

        assertNoError(call(mc -> facade().deleteResourceGroup(user(), mc, new Serializable[]{first})));
        inTransaction(() -> {
            assertNull(HibernateApi.getInstance().get("ResourceGroup", first));
            // Deleting the group also removes its compiled resources but keeps the resource it
            // used.
            assertEquals(0, CompiledResource.getCompiledResourcesCountFor(first));
            assertNotNull(HibernateApi.getInstance().get("Resource", shared));
        });

        // Now only SharedTwo uses the resource, so the delete succeeds.
        assertNoError(call(mc -> facade().deleteResourceAndUpdateRelatedGroupVersions(user(), mc, new Serializable[]{shared})));
        inTransaction(() -> assertNull(HibernateApi.getInstance().get("Resource", shared)));
        // Deleting the resource recompiles the remaining group, raising its version by one.
        assertEquals(secondVersion + 1, latestVersion(second));
    }

    @Test
    public void aRefusedRenameStopsTheWholeUnitOfWork() {
        Long rule = createResource("rename.drl", RULE_A);
        createGroup("RenameA", rule);
        Long renamed = createGroup("RenameB", rule);
        int version = latestVersion(renamed);
        FieldChanges rename = new FieldChanges();
        rename.setFieldChange(WorkflowField.RESGRP_NAME, "RenameA");

        MessageCollector template = inTransaction(user(), () -> {
            // The facade gets a throwaway collector, so the refusal can only be found in the unit
            // of work's own collector, read below.
            facade().createOrUpdateResourceGroup(user(), MessageCollectorFactory.createMessageCollector(), renamed, rename);
            return null;
        }).getMessageCollector();

        assertTrue(template.toString(), template.containsMessage(WorkflowPropertyKeys.DUPLICATE_RESOURCE_GROUP_WITH_NAME));
        // The refused rename left nothing behind: the name and the compiled version are unchanged.
        assertEquals("RenameB", inTransaction(() -> ((ResourceGroup) HibernateApi.getInstance().get("ResourceGroup", renamed)).getResgrpName()));
        assertEquals(version, latestVersion(renamed));
    }

    @Test
    public void aGroupUpdateThatDoesNotCompileFailsTheUnitOfWork() {
        Long rule = createResource("kept.drl", RULE_A);
        Long broken = createResource("broken.drl", "package t\nrule \"c\" when then String( end\n");
        Long group = createGroup("NotCompiling", rule);
        FieldChanges update = new FieldChanges();
        // The group's resources are replaced by the valid rule plus the one that does not parse.
        update.setFieldChange(WorkflowField.RESGRP_RESOURCES_TO_GROUPS, new HashSet<>(Arrays.asList(rule, broken)));

        MessageCollector mc = call(m -> facade().createOrUpdateResourceGroup(user(), m, group, update));

        // Compiling the new set fails with WORKFLOW_CANNOT_PARSE_RESOURCES.
        assertTrue(mc.toString(), mc.containsMessage(WorkflowPropertyKeys.WORKFLOW_CANNOT_PARSE_RESOURCES));
    }

    private static Long createResource(String inName, String inContent) {
        assertNoError(createResourceMessages(inName, inContent));
        // Resource names are unique here, as the duplicate check in the first test shows, so the
        // query finds exactly the row just created.
        return inTransaction(() -> ((Resource) HibernateApi.getInstance().getUniqueEntityByDomainQuery(QueryUtils.createDomainQuery("Resource")
                .addDqPredicate(PredicateFactory.eq(WorkflowField.RES_NAME, inName)))).getResGkey());
    }

    private static MessageCollector createResourceMessages(String inName, String inContent) {
        FieldChanges changes = new FieldChanges();
        changes.setFieldChange(WorkflowField.RES_NAME, inName);
        changes.setFieldChange(RES_FILE_NAME, inName);
        changes.setFieldChange(RES_TYPE, "org.drools.builder.ResourceType.DRL");
        changes.setFieldChange(RES_CONTENT, inContent.getBytes());
        return call(mc -> facade().createOrUpdateResource(user(), mc, null, changes));
    }

    private static Long createGroup(String inName, Long inResource) {
        FieldChanges changes = new FieldChanges();
        changes.setFieldChange(WorkflowField.RESGRP_NAME, inName);
        // Scope level 1.
        changes.setFieldChange(WorkflowField.RESGRP_SCOPE_LEVEL, 1L);
        changes.setFieldChange(WorkflowField.RESGRP_RESOURCES_TO_GROUPS, new HashSet<>(Arrays.asList(inResource)));
        assertNoError(call(mc -> facade().createOrUpdateResourceGroup(user(), mc, null, changes)));
        return inTransaction(() -> ((ResourceGroup) HibernateApi.getInstance().getUniqueEntityByDomainQuery(QueryUtils.createDomainQuery("ResourceGroup")
                .addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_NAME, inName)))).getResgrpGkey());
    }

    private static int latestVersion(Long inGroup) {
        // The group must have a compiled resource, or getLatestCompiledResourceInstance cannot be
        // read.
        return inTransaction(() -> ((ResourceGroup) HibernateApi.getInstance().get("ResourceGroup", inGroup)).getLatestCompiledResourceInstance().getCrVersionNumber());
    }

    /**
     * Runs a facade call as the server's callers do: in a unit of work, with the facade's collector.
     */
    private static MessageCollector call(java.util.function.Consumer<MessageCollector> inCall) {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        MessageCollector template = inTransaction(user(), () -> {
            inCall.accept(mc);
            return null;
        }).getMessageCollector();
        // The unit of work's messages are appended to the facade's collector, so one collector
        // shows both a failed call and a failed unit of work.
        com.talbero.framework.util.message.MessageCollectorUtils.appendMessages(mc, template);
        return mc;
    }

    private static void assertNoError(MessageCollector inCollector) {
        assertFalse(inCollector.toString(), inCollector.hasError());
    }

    private static IWorkflowBizFacade facade() {
        return (IWorkflowBizFacade) Roastery.getBean("workflowBizFacade");
    }

    private static UserContext user() {
        return UserContextUtils.getSystemUserContext();
    }

    /**
     * Built from field names, for the resource fields not taken from WorkflowField.
     */
    private static final MetafieldId RES_FILE_NAME = MetafieldId.valueOf("resFileName");
    private static final MetafieldId RES_TYPE = MetafieldId.valueOf("resType");
    private static final MetafieldId RES_CONTENT = MetafieldId.valueOf("resContent");
    /**
     * The two rules differ in name and condition, so switching from RULE_A to RULE_B changes the
     * stored bytes.
     */
    private static final String RULE_A = "package t\nrule \"a\" when String() then end\n";
    private static final String RULE_B = "package t\nrule \"b\" when Integer() then end\n";
}
