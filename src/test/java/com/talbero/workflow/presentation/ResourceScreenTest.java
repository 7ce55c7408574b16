/*
 * Checks three resource screens against a started context: opening the resource form, submitting a
 * new resource, and deleting from the resource table. Each test logs in a new global user whose
 * session records any dialogs. Resources are created through resource(name, type, flag, content),
 * which returns the stored key, and the true flag marks the system-provided ones. Store reads and
 * the submit command both run inside inTransaction, and each test then checks what was stored as
 * well as what was reported.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.presentation.ui.command.ResourceSubmitCommand;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The resource form, its submit and the resource table's delete.
 */
public class ResourceScreenTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    /**
     * Each test gets a new session and so an empty recorder, which the delete test relies on when
     * it checks that no dialog was shown.
     */
    @Before
    public void loginGlobalUser() {
        _session = login(USER);
    }

    @Test
    public void systemResourceOpensReadOnlyInViewAndUserResourceInUpdate() {
        ResourceFormController systemForm = new ResourceFormController();
        // No widgets are passed, so openForm only sets the key, runs initForm and then configure.
        // The empty content is enough because only the system flag decides the mode.
        assertTrue(_session.openForm(systemForm, resource("system.drl", DRL, true, new byte[0])));
        assertTrue(systemForm.isReadOnly());
        assertEquals(FormAction.VIEW, systemForm.getFormAction());

        ResourceFormController userForm = new ResourceFormController();
        assertTrue(_session.openForm(userForm, resource("user.drl", DRL, false, new byte[0])));
        assertFalse(userForm.isReadOnly());
        assertEquals(FormAction.UPDATE, userForm.getFormAction());
    }

    @Test
    public void submitSavesANewResourceAndReturnsTheDuplicateNameError() {
        BizResponse saved = submitNewResource("rules/new.drl");
        // The collector's text is the failure message, so a failed save shows its errors.
        assertFalse(saved.getMessageCollector().toString(), saved.getMessageCollector().hasError());
        // The name lookup must find exactly one row, and its creator must be the user id the
        // command ran as.
        List found = inTransaction(() -> Resource.getResourceByName("rules/new.drl"));
        assertEquals(1, found.size());
        assertEquals(USER.getUserId(), ((Resource) found.get(0)).getResCreator());

        // The second submit must leave the stored row count at one and report the duplicate key
        // instead.
        BizResponse duplicate = submitNewResource("rules/new.drl");
        assertTrue(duplicate.getMessageCollector().containsMessage(WorkflowPropertyKeys.DUPLICATE_RESOURCE_WITH_NAME));
        assertEquals(1, inTransaction(() -> Resource.getResourceByName("rules/new.drl")).size());
    }

    @Test
    public void tableDeleteDeletesUserResourcesAndReportsSystemProvidedOnes() {
        Long userResource = resource("delete/user.drl", DRL, false, new byte[0]);
        Long systemResource = resource("delete/system.drl", DRL, true, new byte[0]);
        ResourceSharedUiTableManager table = new ResourceSharedUiTableManager();
        // The entity name is set before the delete, and the delete runs the RESOURCE_DELETE action
        // with both keys in one call.
        table.setEntityName("Resource");
        try {
            table.deleteSelectedEntities("RESOURCE_DELETE", new Serializable[]{userResource, systemResource}, null);
            fail("the system-provided resource must be reported");
        } catch (MessageCollectorWrapperException e) {
            // The system-provided resource is reported through the exception's message collector.
            assertTrue(e.getMessageCollector().containsMessage(WorkflowPropertyKeys.CANNOT_DELETE_WFR_AS_IT_SYSTEM_PROVIDED));
        }
        // The user resource is gone even though the call threw, so the delete is not
        // all-or-nothing, and the system-provided one stays.
        assertFalse(exists(Resource.class, userResource));
        assertTrue(exists(Resource.class, systemResource));
        // The error came as an exception and not as a dialog.
        assertTrue(_session.getRecorder().getDialogs().isEmpty());
    }

    /**
     * Builds the field changes a form would send: name, type DRL and a one-rule source as bytes.
     * It then runs the submit command as USER with an empty map, entity "Resource" and a null
     * third argument, and returns the command's BizResponse from the transaction result.
     */
    private static BizResponse submitNewResource(String inName) {
        FieldChanges changes = new FieldChanges();
        changes.setFieldChange(WorkflowGuiMetafield.RES_NAME, inName);
        changes.setFieldChange(WorkflowGuiMetafield.RES_TYPE, DRL);
        changes.setFieldChange(WorkflowGuiMetafield.RES_CONTENT, "package p\nrule \"r\" when String() then end\n".getBytes());
        return inTransaction(USER, () -> new ResourceSubmitCommand().execute(Collections.emptyMap(), "Resource", null, changes)).getResult();
    }

    private StandInRequestContext _session;
    /**
     * User id "editor", with the global scope for both scope arguments.
     */
    private static final UserContext USER = new UserContext("editor", ScopeCoordinates.global(), ScopeCoordinates.global());
}
