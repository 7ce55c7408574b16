/*
 * Saves Resource and ResourceGroup rows in system-user units of work and asks AccessUtils whether
 * each may be changed, comparing the AccessReturnType it answers. One test varies the
 * system-provided flag and uses a gkey with no row. The other gives a global-level group and
 * checks it against users with narrower or unknown scopes.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.util.AccessUtils;
import com.talbero.workflow.portal.util.AccessUtils.AccessReturnType;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Whether a row may be changed, by its system-provided flag and its scope.
 */
public class AccessUtilsTest extends WorkflowTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    @Test
    public void systemProvidedAndDeletedRowsAreNotModifiable() {
        // The two rows differ only in the boolean argument, which is true for the second row, and
        // only that row is reported SYSTEM_PROVIDED.
        Long user = save(new Resource("user.drl", "user.drl", "org.drools.builder.ResourceType.DRL", false, "tester"));
        Long system = save(new Resource("system.drl", "system.drl", "org.drools.builder.ResourceType.DRL", true, "tester"));
        UserContext uc = UserContextUtils.getSystemUserContext();
        assertEquals(AccessReturnType.MODIFIABLE, AccessUtils.checkIfEntityIsModifiable(WorkflowField.RES_SYSTEM_PROVIDED, uc, "Resource", user));
        assertEquals(AccessReturnType.SYSTEM_PROVIDED, AccessUtils.checkIfEntityIsModifiable(WorkflowField.RES_SYSTEM_PROVIDED, uc, "Resource", system));
        // A gkey with no row, 9999, yields POSSIBLY_DELETED from the unscoped check.
        assertEquals(AccessReturnType.POSSIBLY_DELETED, AccessUtils.checkIfEntityIsModifiable(WorkflowField.RES_SYSTEM_PROVIDED, uc, "Resource", 9999L));
    }

    @Test
    public void aGroupAboveTheBroadestAllowedScopeIsOutOfScope() {
        Long global = save(new ResourceGroup("GlobalGroup", false, "tester", ScopeCoordinates.GLOBAL_LEVEL));
        // A scope with the single coordinate 7, narrower than the global level of the group.
        ScopeCoordinates operator = new ScopeCoordinates(Collections.singletonList(7L));
        UserContext operatorUser = new UserContext("op", operator, operator);
        // The null third argument leaves the user's broadest scope unknown.
        UserContext unknownScopeUser = new UserContext("op", operator, null);
        // The system user's context may modify the global group; the operator, below that level,
        // gets OUT_OF_SCOPE.
        assertEquals(AccessReturnType.MODIFIABLE, check(UserContextUtils.getSystemUserContext(), global));
        assertEquals(AccessReturnType.OUT_OF_SCOPE, check(operatorUser, global));
        assertEquals(AccessReturnType.UNABLE_TO_DETERMINE_SCOPE, check(unknownScopeUser, global));
        // With no row for 9999 the scoped check answers UNABLE_TO_DETERMINE_SCOPE, not the
        // POSSIBLY_DELETED of the unscoped check.
        assertEquals(AccessReturnType.UNABLE_TO_DETERMINE_SCOPE, check(operatorUser, 9999L));
    }

    private static AccessReturnType check(UserContext inUser, Long inGroup) {
        // Adds the scope-level field, which the check compares with the user's scopes.
        return AccessUtils.checkIfScopedEntityIsModifiable(WorkflowField.RESGRP_SYSTEM_PROVIDED, inUser, "ResourceGroup", inGroup, WorkflowField.RESGRP_SCOPE_LEVEL);
    }

    private static Long save(Object inEntity) {
        return inTransaction(() -> {
            HibernateApi.getInstance().save(inEntity);
            // The entity must be a HibernatingEntity with a Long key, or the casts fail.
            return (Long) ((com.talbero.framework.persistence.HibernatingEntity) inEntity).getPrimaryKey();
        });
    }
}
