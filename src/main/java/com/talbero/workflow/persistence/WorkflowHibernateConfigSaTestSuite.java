/*
 * JUnit suite that runs the shared Hibernate mapping checks of HibernateMappingSaCommonTestSuite
 * over the workflow module only. The two skip hooks narrow the inherited checks: a class is kept
 * only when its name contains ".workflow.", and a table only when its name starts with one of
 * three prefixes.
 */
package com.talbero.workflow.persistence;

import com.talbero.framework.persistence.HibernateMappingSaCommonTestSuite;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.jetbrains.annotations.NotNull;

public class WorkflowHibernateConfigSaTestSuite extends HibernateMappingSaCommonTestSuite {

	public WorkflowHibernateConfigSaTestSuite(String inName) {
		super(inName);
	}

  public static Test suite() {
    return new TestSuite(WorkflowHibernateConfigSaTestSuite.class);
  }

	protected boolean isClassHasToBeSkipped(String inClassName) {
    return !inClassName.contains(".workflow.");
	}

  @Override
	protected boolean isTableHasToBeSkipped(@NotNull String inTableName) {
	  // The prefix match is case-sensitive, so a table named "WFOR_x" is skipped while "wfor_x" is
	  // checked.
	  return !( inTableName.startsWith( "wfor_" ) || inTableName.startsWith( "session" ) || inTableName.startsWith( "WorkItemInfo" ) );
	}
}
