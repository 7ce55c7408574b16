/*
 * Checks that the compile command compiles each group whose key is in its source and shows a
 * single information dialog for the whole run. The test stores one DRL resource read from the
 * class path and two non-system global groups that share it. It logs in USER so that the dialog is
 * recorded in that session, and runs the command in a unit of work as USER. It then reloads each
 * group to read its latest compiled resource and that resource's creator.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.standin.StandInRecorder;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.presentation.ui.command.CompileResourceGroupResourcesCommand;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Compiling the selected resource groups from the group table.
 */
public class CompileResourceGroupCommandTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    @Test
    public void compilesEachSelectedGroupAndShowsTheInformationDialog() {
        // The same resource key goes into both groups, so both compiles work on the same rules.
        Long rules = resource("compile/rules.drl", DRL, false, classpathBytes("com/talbero/workflow/test/order-rules.drl"));
        Long first = group("compile-first", false, null, rules);
        Long second = group("compile-second", false, null, rules);
        StandInRequestContext session = login(USER);
        CompileResourceGroupResourcesCommand command = new CompileResourceGroupResourcesCommand();
        command.setSource(keys(first, second));
        // The command runs as USER, so the creator of each compiled resource is checked against
        // USER's id.
        inTransaction(USER, () -> command.execute(null));

        List<StandInRecorder.Dialog> dialogs = session.getRecorder().getDialogs();
        // Two groups give a single dialog: the command reports once for the run, not once per
        // group.
        assertEquals(1, dialogs.size());
        assertEquals(WorkflowPropertyKeys.RESOURCE_GROUP_RESOURCES_COMPILED_TITLE, dialogs.get(0).title());
        assertEquals(WorkflowPropertyKeys.RESOURCE_GROUP_RESOURCES_COMPILED_MSG, dialogs.get(0).message());
        for (Long group : new Long[]{first, second}) {
            // Each group is loaded in a fresh unit of work before its latest compiled resource is
            // read.
            CompiledResource compiled = inTransaction(() ->
                    ((ResourceGroup) HibernateApi.getInstance().load(ResourceGroup.class, group)).getLatestCompiledResourceInstance());
            assertNotNull("group " + group + " is compiled", compiled);
            assertEquals("compiled by the requesting user", USER.getUserId(), compiled.getCrCreator());
        }
    }

    /**
     * Login and broadest scope are both global.
     */
    private static final UserContext USER = new UserContext("compiler", ScopeCoordinates.global(), ScopeCoordinates.global());
}
