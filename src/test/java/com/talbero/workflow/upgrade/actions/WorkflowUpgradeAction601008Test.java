/*
 * Checks that the upgrade step drops the unique constraint on the resource group name. The test
 * adds that constraint, runs upgradeTask and expects no messages. It then inserts the same group
 * name twice with plain JDBC.
 */
package com.talbero.workflow.upgrade.actions;

import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.workflow.WorkflowTestSupport;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertTrue;

/**
 * The upgrade step drops the unique constraint on the group name.
 */
public class WorkflowUpgradeAction601008Test extends WorkflowTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    @Test
    public void upgradeDropsTheUniqueConstraintOnTheGroupName() {
        JdbcTemplate jdbc = new JdbcTemplate((DataSource) PortalApplicationContext.getBean("dataSource"));
        // The constraint is created first so the upgrade has one to drop.
        jdbc.execute("ALTER TABLE wf_resourcegroup ADD CONSTRAINT UK_RESGRP_NAME UNIQUE (resourceGroupName)");
        WorkflowUpgradeAction601008 upgrade = new WorkflowUpgradeAction601008();
        assertTrue(upgrade.upgradeTask().getMessages().isEmpty());
        // If the constraint were still there, the second insert would throw a DataAccessException
        // and fail the test, so both inserts succeeding is the check.
        jdbc.update("INSERT INTO wf_resourcegroup (resourceGroupName) VALUES (?)", "Twice");
        jdbc.update("INSERT INTO wf_resourcegroup (resourceGroupName) VALUES (?)", "Twice");
    }
}
