/*
 * Test case with one test that asserts true, so it always passes.
 */
package com.talbero.workflow.util;

import com.talbero.framework.test.BaseTestCase;

public class WorkflowUtilSaTestSuite extends BaseTestCase {
	
	public WorkflowUtilSaTestSuite(String inS) {
		super(inS);
	}
	
	public void testEmpty() {
		assertTrue("the test is working", true);
	}
}
