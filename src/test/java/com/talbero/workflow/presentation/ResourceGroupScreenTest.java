/*
 * Checks the resource group form controller, the submit command and the group table manager
 * against a small scope tree. startUp builds OPR1 with its child CPX1 and a separate OPR2, stores
 * one global code extension and one scoped to OPR1, and makes oprUser, whose login and broadest
 * scope are both OPR1; all tests share these static values. Each test logs in the user it needs
 * and creates its own groups under a distinct name prefix, so rows saved by other tests do not
 * disturb its filters. The base class logs out after each test.
 */
package com.talbero.workflow.presentation;

import com.talbero.extension.business.Extension;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.ScopeNode;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.presentation.lovs.Style;
import com.talbero.framework.presentation.lovs.key.IDomainQueryLovKey;
import com.talbero.framework.presentation.lovs.key.LovKey;
import com.talbero.framework.presentation.lovs.list.DomainQueryLov;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.presentation.standin.StandInWidget;
import com.talbero.framework.presentation.util.FrameworkUserActions;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.extension.WorkflowExtensionTypes;
import com.talbero.workflow.presentation.ui.command.ResourceGroupSubmitCommand;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The resource group form, its submit, and the group table's query, security and delete.
 */
public class ResourceGroupScreenTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
        // OPR1 and OPR2 are roots on level 2, and CPX1 is OPR1's child on level 3.
        _opr1 = scopeNode("OPR1", null);
        _cpx1 = scopeNode("CPX1", _opr1);
        _opr2 = scopeNode("OPR2", null);
        // One extension is global and one is scoped to OPR1, so a lookup at OPR1 can see both.
        extension("globalInterceptor", null);
        extension("oprInterceptor", _opr1);
        // oprUser's broadest scope is OPR1, so a global group lies above it.
        _oprUser = user("oprUser", path(_opr1), path(_opr1));
    }

    @Test
    public void initFormOpensModifiableGroupsForUpdateSystemOnesForViewAndRefusesOutOfScopeOnes() {
        StandInRequestContext session = login(_oprUser);
        ResourceGroupFormController modifiable = new ResourceGroupFormController();
        // A non-system group inside the user's scope opens for update.
        assertTrue(session.openForm(modifiable, group("form-user", false, _opr1)));
        assertFalse(modifiable.isReadOnly());
        assertEquals(FormAction.UPDATE, modifiable.getFormAction());

        ResourceGroupFormController system = new ResourceGroupFormController();
        // The same scope with the system-provided flag set makes the form read-only and a view.
        assertTrue(session.openForm(system, group("form-system", true, _opr1)));
        assertTrue(system.isReadOnly());
        assertEquals(FormAction.VIEW, system.getFormAction());

        ResourceGroupFormController global = new ResourceGroupFormController();
        try {
            // A global group is above the user's broadest scope, OPR1, so openForm throws with the
            // out-of-scope key.
            session.openForm(global, group("form-global", false, null));
            fail("a group above the user's broadest scope is out of scope");
        } catch (BizFailure e) {
            assertEquals(WorkflowPropertyKeys.ERROR_WFRG_OUT_OF_SCOPE, e.getMessageKey());
        }
        // After the refusal the controller is still left read-only.
        assertTrue(global.isReadOnly());
    }

    @Test
    public void scopeLevelWidgetOffersTheLevelsNodesOrClearsAndDisablesTheScopeGkeyAtGlobal() {
        StandInWidget level = new StandInWidget(WorkflowGuiMetafield.RESGRP_SCOPE_LEVEL, null);
        StandInWidget scopeGkey = new StandInWidget(WorkflowGuiMetafield.RESGRP_SCOPE_GKEY, null);
        StandInWidget content = new StandInWidget(WorkflowGuiMetafield.RES_CONTENT, null);
        StandInRequestContext session = login(_oprUser);
        // No group key is given, and the three widgets are handed to the form, so the listeners
        // the form attaches act on them.
        session.openForm(new ResourceGroupFormController(), null, level, scopeGkey, content);

        // Level 2 fills the scope gkey list from ScopeNode. The list holds OPR1 only, although
        // OPR2 also sits on level 2, and CPX1, on level 3, is not listed.
        level.setValue(2L);
        assertTrue(scopeGkey.isEnabled());
        assertEquals("ScopeNode", ((IDomainQueryLovKey) scopeGkey.getLovKey()).getDomainQuery().getEntityName());
        assertEquals(Arrays.asList("OPR1"), labels(scopeGkey.getLovKey()));

        scopeGkey.setValue(String.valueOf(_opr1.getScopeGkey()));
        // Switching to the global level clears the chosen gkey and disables the field, and no
        // error dialog is raised.
        level.setValue(ScopeCoordinates.GLOBAL_LEVEL);
        assertNull(scopeGkey.getValue());
        assertFalse(scopeGkey.isEnabled());
        assertTrue(session.getRecorder().getDialogs().isEmpty());
    }

    @Test
    public void scopeGkeyWidgetOffersTheExtensionsVisibleAtTheChosenScope() {
        // The level widget starts at 2, OPR1's level.
        StandInWidget level = new StandInWidget(WorkflowGuiMetafield.RESGRP_SCOPE_LEVEL, 2L);
        StandInWidget scopeGkey = new StandInWidget(WorkflowGuiMetafield.RESGRP_SCOPE_GKEY, null);
        StandInWidget content = new StandInWidget(WorkflowGuiMetafield.RES_CONTENT, null);
        StandInRequestContext session = login(_oprUser);
        session.openForm(new ResourceGroupFormController(), null, level, scopeGkey, content);

        // Choosing OPR1 fills the content list from Extension with the global extension first,
        // then OPR1's own.
        scopeGkey.setValue(String.valueOf(_opr1.getScopeGkey()));
        assertTrue(session.getRecorder().getDialogs().isEmpty());
        assertEquals("Extension", ((IDomainQueryLovKey) content.getLovKey()).getDomainQuery().getEntityName());
        assertEquals(Arrays.asList("globalInterceptor", "oprInterceptor"), labels(content.getLovKey()));
    }

    @Test
    public void submitCreatesAGroup() {
        login(_oprUser);
        // Only name, level and scope gkey are set; the assertions check that the creator and the
        // scope gkey are stored from them.
        FieldChanges changes = new FieldChanges();
        changes.setFieldChange(WorkflowField.RESGRP_NAME, "submitted");
        changes.setFieldChange(WorkflowField.RESGRP_SCOPE_LEVEL, 2L);
        changes.setFieldChange(WorkflowField.RESGRP_SCOPE_GKEY, String.valueOf(_opr1.getScopeGkey()));
        // The submit runs as oprUser in its own unit of work, and getResult gives its BizResponse,
        // whose collector must hold no error.
        BizResponse response = inTransaction(_oprUser, () -> new ResourceGroupSubmitCommand().execute(null, "ResourceGroup", null, changes)).getResult();
        assertFalse(response.getMessageCollector().toString(), response.getMessageCollector().hasError());
        // Scoping is turned off on this query, so the new group is found whatever scope the
        // reading user has.
        ResourceGroup created = inTransaction(() -> (ResourceGroup) HibernateApi.getInstance().getUniqueEntityByDomainQuery(
                unscoped(QueryUtils.createDomainQuery("ResourceGroup").addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_NAME, "submitted")))));
        assertEquals("oprUser", created.getResgrpCreator());
        assertEquals(String.valueOf(_opr1.getScopeGkey()), created.getResgrpScopeGkey());
    }

    @Test
    public void tableQueryListsTheGroupsInUnderAndAboveTheBroadestScopeMostSpecificFirst() {
        // Four groups: global, OPR1, CPX1 under OPR1, and OPR2 beside OPR1.
        group("view-global", false, null);
        group("view-opr1", false, _opr1);
        group("view-cpx1", false, _cpx1);
        group("view-opr2", false, _opr2);
        login(_oprUser);
        ResourceGroupSharedUiTableManager table = new ResourceGroupSharedUiTableManager();
        // The table's own query runs as oprUser, and only this test's view- rows are kept from
        // whatever other tests have saved.
        List<String> names = inTransaction(_oprUser, () -> ((List<ResourceGroup>) HibernateApi.getInstance().findEntitiesByDomainQuery(table.createQuery()))
                .stream().map(ResourceGroup::getResgrpName).filter(name -> name.startsWith("view-")).collect(Collectors.toList())).getResult();
        // OPR2's group is left out. The rest come from the deepest level up: CPX1 on 3, OPR1 on 2,
        // and the global group last.
        assertEquals(Arrays.asList("view-cpx1", "view-opr1", "view-global"), names);
    }

    @Test
    public void tableRefusesCreateUpdateAndDeleteWhenTheUserScopeIsUnsupported() {
        ResourceGroupSharedUiTableManager table = new ResourceGroupSharedUiTableManager();
        // With a four-node login path and OPR1 as broadest scope, the table refuses create, update
        // and delete. oprUser, whose login path is OPR1 alone, is then granted delete.
        login(user("facilityAndBelow", Arrays.asList(_opr1.getScopeGkey(), _cpx1.getScopeGkey(), 98L, 99L), path(_opr1)));
        assertFalse(table.isGrantedBySecurity(FrameworkUserActions.CREATE));
        assertFalse(table.isGrantedBySecurity(FrameworkUserActions.UPDATE));
        assertFalse(table.isGrantedBySecurity(FrameworkUserActions.DELETE));

        login(_oprUser);
        assertTrue(table.isGrantedBySecurity(FrameworkUserActions.DELETE));
    }

    @Test
    public void tableDeleteRemovesModifiableGroupsAndReportsSystemProvidedAndOutOfScopeOnes() {
        // One group that may be deleted at OPR1, one system-provided group at OPR1, and one global
        // group above oprUser's scope.
        Long modifiable = group("delete-user", false, _opr1);
        Long system = group("delete-system", true, _opr1);
        Long global = group("delete-global", false, null);
        login(_oprUser);
        ResourceGroupSharedUiTableManager table = new ResourceGroupSharedUiTableManager();
        table.setEntityName("ResourceGroup");
        try {
            // All three keys go in one call. The modifiable group is removed, and both refusals
            // arrive together in one MessageCollectorWrapperException.
            table.deleteSelectedEntities("RESOURCE_GROUP_DELETE", new Serializable[]{modifiable, system, global}, null);
            fail("the refused groups must be reported");
        } catch (MessageCollectorWrapperException e) {
            assertTrue(e.getMessageCollector().containsMessage(WorkflowPropertyKeys.CANNOT_DELETE_WFRG_AS_IT_SYSTEM_PROVIDED));
            assertTrue(e.getMessageCollector().containsMessage(WorkflowPropertyKeys.ERROR_WFRG_OUT_OF_SCOPE));
        }
        // Afterwards only the modifiable group is gone.
        assertFalse(exists(ResourceGroup.class, modifiable));
        assertTrue(exists(ResourceGroup.class, system));
        assertTrue(exists(ResourceGroup.class, global));
    }

    /**
     * Runs the list key's domain query through a DomainQueryLov of the default style and keeps
     * each value's label in the list's order.
     */
    private static List<String> labels(LovKey inKey) {
        return new DomainQueryLov(((IDomainQueryLovKey) inKey).getDomainQuery(), Style.STYLE_DEFAULT).getLovValues().stream()
                .map(LovValue::getLabel).collect(Collectors.toList());
    }

    private static DomainQuery unscoped(DomainQuery inQuery) {
        // Changes the given query in place and returns the same query, so it can wrap a query
        // expression.
        inQuery.setScopingEnabled(false);
        return inQuery;
    }

    /**
     * Saves a workflow code extension named inName: global when inScope is null, otherwise at the
     * node's level with the node's gkey as a string, as group does.
     */
    private static void extension(String inName, ScopeNode inScope) {
        inTransaction(() -> {
            Extension extension = new Extension();
            extension.setExtName(inName);
            extension.setExtTypeId(WorkflowExtensionTypes.WORKFLOW_CODE_EXTENSION.getTypeId());
            // The tests read only the extension's name, so the contents are a bare class body.
            extension.setExtContents("class Interceptor {}");
            extension.setExtScopeLevel(inScope == null ? ScopeCoordinates.GLOBAL_LEVEL : inScope.getScopeLevel());
            extension.setExtScopeGkey(inScope == null ? null : String.valueOf(inScope.getScopeGkey()));
            HibernateApi.getInstance().save(extension);
        });
    }

    /**
     * Set once in startUp and read by the tests.
     */
    private static ScopeNode _opr1;
    private static ScopeNode _cpx1;
    private static ScopeNode _opr2;
    private static UserContext _oprUser;
}
