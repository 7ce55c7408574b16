/*
 * Keeps the default table behaviour for resources except delete, which goes to a resource-specific
 * show-delete-form command built from the form id alone.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.workflow.presentation.ui.command.ResourceShowDeleteFormCommand;

import java.util.Map;

/**
 * A shared UI table manager used for Resource.
 */
public class ResourceSharedUiTableManager extends DefaultSharedUiTableManager {

	@Override
	protected IEntityCommand getEntityDeleteCommand(String inFormId, Map inArgs) {
		return new ResourceShowDeleteFormCommand(inFormId);
	}

}
