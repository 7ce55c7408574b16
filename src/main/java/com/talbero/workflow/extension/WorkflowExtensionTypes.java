/*
 * Holds the extension type identifier for workflow code extensions, built once through
 * ExtensionTypeIdFactory when the class loads; the private constructor blocks instances.
 */
package com.talbero.workflow.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

public class WorkflowExtensionTypes {

  private WorkflowExtensionTypes() {
    // Constant Class
  }

  /**
   * The constant WORKFLOW_CODE_EXTENSION.
   */
  public static final IExtensionTypeId WORKFLOW_CODE_EXTENSION = ExtensionTypeIdFactory.valueOf("WORKFLOW_CODE_EXTENSION");

}
