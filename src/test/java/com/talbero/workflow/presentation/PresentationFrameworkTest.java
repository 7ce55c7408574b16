package com.talbero.workflow.presentation;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.ScopeNode;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.presentation.lovs.Style;
import com.talbero.framework.presentation.lovs.list.DomainQueryLov;
import com.talbero.framework.presentation.lovs.list.ObsoleteFilteredDomainQueryLov;
import com.talbero.framework.presentation.standin.StandInRecorder;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.presentation.standin.StandInWidget;
import com.talbero.framework.presentation.ui.command.DefaultSubmitCommand;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.presentation.lovs.WorkflowLovFactory;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The presentation framework's rules that the workflow screens rest on, with the stand-in client.
 */
public class PresentationFrameworkTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
        _opr1 = scopeNode("OPR1", null);
        _cpx1 = scopeNode("CPX1", _opr1);
        _cpx2 = scopeNode("CPX2", _opr1);
    }

    @Test
    public void defaultSubmitCreatesAndUpdatesTheEntityAndReportsAGoneOne() {
        login(GLOBAL_USER);
        FieldChanges create = new FieldChanges();
        create.setFieldChange(WorkflowGuiMetafield.RES_NAME, "submit/first.drl");
        create.setFieldChange(WorkflowGuiMetafield.RES_TYPE, DRL);
        assertFalse(inTransaction(GLOBAL_USER, () -> new DefaultSubmitCommand().execute(null, "Resource", null, create)).getResult()
                .getMessageCollector().hasError());
        Long key = inTransaction(() -> ((Resource) Resource.getResourceByName("submit/first.drl").get(0)).getResGkey());

        FieldChanges rename = new FieldChanges();
        rename.setFieldChange(WorkflowGuiMetafield.RES_NAME, "submit/renamed.drl");
        inTransaction(GLOBAL_USER, () -> new DefaultSubmitCommand().execute(null, "Resource", key, rename));
        assertEquals("submit/renamed.drl", inTransaction(() -> ((Resource) HibernateApi.getInstance().load(Resource.class, key)).getResName()));

        BizResponse gone = inTransaction(GLOBAL_USER, () -> new DefaultSubmitCommand().execute(null, "Resource", 987654L, rename)).getResult();
        assertTrue(gone.getMessageCollector().containsMessage(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH));
    }

    @Test
    public void fieldValuesOfAGoneRowHaveNoPrimaryKeyOrFailWhenAskedTo() throws Exception {
        login(GLOBAL_USER);
        MetafieldIdList fields = new MetafieldIdList(new MetafieldId[]{WorkflowGuiMetafield.RES_NAME});
        Long key = resource("values/present.drl", DRL, false, new byte[0]);
        ValueObject present = FrameworkPresentationUtils.getEntityFieldValues("Resource", key, fields, false);
        assertEquals(key, present.getEntityPrimaryKey());
        assertEquals("values/present.drl", present.getFieldValue(WorkflowGuiMetafield.RES_NAME));

        assertNull(FrameworkPresentationUtils.getEntityFieldValues("Resource", 987654L, fields, false).getEntityPrimaryKey());
        try {
            FrameworkPresentationUtils.getEntityFieldValues("Resource", 987654L, fields, true);
            fail("a gone row must fail when asked to");
        } catch (BizViolation e) {
            assertEquals(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH, e.getMessageKey());
        }
    }

    @Test
    public void aFailingValueListenerShowsItsErrorInADialogAndTheWidgetKeepsTheValue() {
        StandInRequestContext session = login(GLOBAL_USER);
        PropertyKey failure = PropertyKey.valueOf("TEST_LISTENER_FAILED");
        StandInWidget widget = new StandInWidget(WorkflowGuiMetafield.RES_NAME, "before");
        widget.addFormValueListener(new AbstractCarinaFormValueListener() {
            public void safeValueChanged(CarinaFormValueEvent inEvent) {
                throw BizFailure.create(failure, null, inEvent.getNewValue());
            }
        });
        widget.setValue("after");
        assertEquals("after", widget.getValue());
        StandInRecorder.Dialog dialog = session.getRecorder().getDialogs().get(0);
        assertEquals(FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR, dialog.title());
        assertEquals(failure, dialog.messages().get(0).getMessageKey());
    }

    @Test
    public void queryListsLabelRowsWithTheirNonKeyFieldsAndFilteredListsKeepMatchingLabels() {
        UserContext operator = user("operator", path(_opr1), path(_opr1));
        StandInRequestContext session = login(operator);
        DomainQuery nodes = QueryUtils.createDomainQuery("ScopeNode")
                .addDqField(MetafieldId.valueOf("scopeGkey")).addDqField(MetafieldId.valueOf("pathName"));
        assertTrue(labels(new DomainQueryLov(nodes, Style.STYLE_DEFAULT).getLovValues()).containsAll(Arrays.asList("OPR1", "OPR1/CPX1", "OPR1/CPX2")));
        assertEquals(Arrays.asList("OPR1/CPX2"), labels(new ObsoleteFilteredDomainQueryLov(nodes, Style.STYLE_DEFAULT, "cpx2").getLovValues()));

        // A filtered key is still the factory's key: the login level's paths narrowed by the text.
        UserContext complexUser = user("complex", path(_opr1, _cpx1), path(_opr1));
        StandInRequestContext complexSession = login(complexUser);
        WorkflowLovFactory factory = new WorkflowLovFactory();
        assertEquals(Arrays.asList("OPR1/CPX1"), labels(inTransaction(complexUser, () -> factory.fetchLov(
                WorkflowLovFactory.WORKFLOW_SCOPE_PATHS.withFilter("Cpx1"), complexSession).getLovValues()).getResult()));
        assertTrue(inTransaction(complexUser, () -> factory.fetchLov(
                WorkflowLovFactory.WORKFLOW_SCOPE_PATHS.withFilter("CPX2"), complexSession).getLovValues()).getResult().isEmpty());
    }

    @Test
    public void viewControllersAreKeptPerSessionAndUndeclaredViewsHaveNone() {
        Long bpmn = resource("views/Flow.bpmn", BPMN2, false, classpathBytes("com/talbero/workflow/test/OrderFlow.bpmn"));
        StandInRequestContext first = login(GLOBAL_USER);
        openView("GRAPHIC_WORKFLOW_VIEW", bpmn);
        openView("GRAPHIC_WORKFLOW_VIEW", bpmn);
        openView("PLAIN_VIEW", bpmn);
        List<StandInRecorder.View> views = first.getRecorder().getViews();
        assertSame(views.get(0).controller(), views.get(1).controller());
        assertNull(views.get(2).controller());
        assertEquals(2, first.getRecorder().getWidgetMessages().size());

        StandInRequestContext second = login(GLOBAL_USER);
        openView("GRAPHIC_WORKFLOW_VIEW", bpmn);
        assertNotSame(views.get(0).controller(), second.getRecorder().getViews().get(0).controller());
    }

    @Test
    public void tableDeleteIsRefusedWhenSecurityDeniesIt() {
        Long group = group("refused", false, _opr1);
        login(user("belowFacility", Arrays.asList(_opr1.getScopeGkey(), _cpx1.getScopeGkey(), 98L, 99L), path(_opr1)));
        ResourceGroupSharedUiTableManager table = new ResourceGroupSharedUiTableManager();
        table.setEntityName("ResourceGroup");
        try {
            table.deleteSelectedEntities("RESOURCE_GROUP_DELETE", new Serializable[]{group}, null);
            fail("delete must be refused");
        } catch (BizFailure e) {
            assertEquals(PropertyKey.valueOf("FAILURE__ACTION_NOT_ALLOWED"), e.getMessageKey());
        }
        assertTrue(exists(ResourceGroup.class, group));
    }

    private static void openView(String inViewId, Long inSource) {
        VariformUiCommand command = new VariformUiCommand(inViewId);
        command.setSource(keys(inSource));
        command.execute(null);
    }

    private static List<String> labels(List<LovValue> inValues) {
        return inValues.stream().map(LovValue::getLabel).collect(Collectors.toList());
    }

    private static ScopeNode _opr1;
    private static ScopeNode _cpx1;
    private static ScopeNode _cpx2;
    private static final UserContext GLOBAL_USER = user("someone", path(), path());
}
