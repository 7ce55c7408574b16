/*
 * Checks the workflow lists of values served by the context's workflowLovFactory bean. These are
 * resource types, CRUD scope levels, scope paths and resources for a group. A small scope tree is
 * built once for the class: OPR1 over CPX1, and OPR2 over CPX2. Users are built from two scope
 * paths, and some lists are fetched inside a transaction run as that user. An unknown key gives
 * null, and so does the scope-path list for a user at the global scope.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.persistence.scope.ScopeNode;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.lovs.Lov;
import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.presentation.lovs.key.LovKeyFactory;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.workflow.presentation.lovs.WorkflowLovFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The workflow screens' lists of values.
 */
public class WorkflowLovFactoryTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
        // OPR2/CPX2 sits outside the tested login scopes, so it shows that the scope paths list
        // leaves out nodes that are not under the user's scope.
        _opr1 = scopeNode("OPR1", null);
        _cpx1 = scopeNode("CPX1", _opr1);
        scopeNode("CPX2", scopeNode("OPR2", null));
    }

    @Test
    public void resourceTypesAreTheBpmnAndDrlTypesAndOtherKeysAreNotServed() {
        RequestContext session = login(user("typist", path(), path()));
        List<LovValue> types = factory().fetchLov(WorkflowLovFactory.RESOURCE_TYPE, session).getLovValues();
        // There are exactly two types, in the order BPMN2 then DRL, each labelled with the
        // property key of its own value.
        assertEquals(Arrays.asList(BPMN2, DRL), types.stream().map(LovValue::getValue).collect(Collectors.toList()));
        assertEquals(PropertyKey.valueOf(BPMN2), types.get(0).getLabelKey());
        // A key this factory does not serve gives null instead of an exception.
        assertNull(factory().fetchLov(LovKeyFactory.valueOf("workflowLov.unknown"), session));
    }

    @Test
    public void crudScopesAreTheSupportedLevelsAtAndUnderTheBroadestAllowedScope() {
        // The first path runs down to CPX1 and the second stops at OPR1. The levels served are
        // "2", "3" and "4", and the first carries the operator label.
        RequestContext session = login(user("operator", path(_opr1, _cpx1), path(_opr1)));
        List<LovValue> scopes = factory().fetchLov(WorkflowLovFactory.WORKFLOW_CRUD_SCOPES, session).getLovValues();
        assertEquals(Arrays.asList("2", "3", "4"), scopes.stream().map(LovValue::getValue).collect(Collectors.toList()));
        assertEquals(PropertyKey.valueOf("SCOPE_LEVEL_OPERATOR"), scopes.get(0).getLabelKey());
    }

    @Test
    public void scopePathsAreThePathsOfTheLoginLevelsNodesInTheLoginScopeAndNoneAtGlobal() {
        UserContext complexUser = user("complex", path(_opr1, _cpx1), path(_opr1));
        RequestContext session = login(complexUser);
        // Fetched inside a transaction run as the user. There is one entry, labelled with the path
        // "OPR1/CPX1" and valued with CPX1's key.
        Lov paths = inTransaction(complexUser, () -> factory().fetchLov(WorkflowLovFactory.WORKFLOW_SCOPE_PATHS, session)).getResult();
        assertEquals(Arrays.asList("OPR1/CPX1"), labels(paths));
        assertEquals(Arrays.asList(_cpx1.getScopeGkey()), paths.getLovValues().stream().map(LovValue::getValue).collect(Collectors.toList()));

        UserContext globalUser = user("global", path(), path());
        RequestContext globalSession = login(globalUser);
        // A user at the global scope gets no list at all.
        assertNull(inTransaction(globalUser, () -> factory().fetchLov(WorkflowLovFactory.WORKFLOW_SCOPE_PATHS, globalSession)).getResult());
    }

    @Test
    public void resourcesForGroupAreTheResourcesNamesValuedWithTheirKeys() {
        Long flow = resource("lov/Flow.bpmn", BPMN2, false, new byte[0]);
        // The system-provided flag does not keep a resource out of this list.
        Long rules = resource("lov/rules.drl", DRL, true, new byte[0]);
        RequestContext session = login(user("grouper", path(_opr1), path(_opr1)));
        List<LovValue> resources = factory().fetchLov(WorkflowLovFactory.WORKFLOW_RESOURCES_FOR_GROUP, session).getLovValues();
        List<String> names = resources.stream().map(LovValue::getLabel).collect(Collectors.toList());
        // containsAll and not equality, because the list may hold other stored resources too. Each
        // label is the resource name and each value is its key.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("lov/Flow.bpmn", "lov/rules.drl")));
        assertEquals(flow, resources.get(names.indexOf("lov/Flow.bpmn")).getValue());
        assertEquals(rules, resources.get(names.indexOf("lov/rules.drl")).getValue());
    }

    private static WorkflowLovFactory factory() {
        // Looks up the factory bean by name from the started context on each call.
        return (WorkflowLovFactory) PortalApplicationContext.getBean("workflowLovFactory");
    }

    private static List<String> labels(Lov inLov) {
        return inLov.getLovValues().stream().map(LovValue::getLabel).collect(Collectors.toList());
    }

    /**
     * Set once in the class setup and shared read-only by the tests.
     */
    private static ScopeNode _opr1;
    private static ScopeNode _cpx1;
}
