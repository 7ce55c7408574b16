/*
 * Opens resource forms for update only when the row is not flagged system-provided. The check runs
 * as the system user, so scope plays no part, and every other result yields a read-only view form.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.portal.util.AccessUtils;

import org.apache.log4j.Logger;

/**
 * Form Controller for Resource forms
 *
 */
public class ResourceFormController extends FormController {

	/**
	 * Make the form read only if the entity is not modifiable
	 */
	@Override
	public boolean initForm() {

		if (getEntityGkey() != null) {
			AccessUtils.AccessReturnType modifiableCheckResult = AccessUtils.checkIfEntityIsModifiable(
										WorkflowField.RES_SYSTEM_PROVIDED,
										UserContextUtils.getSystemUserContext(),
										"Resource",
										getEntityGkey());
			// Because the gkey is non-null here, a missing row comes back as POSSIBLY_DELETED and,
			// like a system-provided row, lands in the view-only branch.
			if (AccessUtils.AccessReturnType.MODIFIABLE.equals(modifiableCheckResult)) {
				setReadOnly(false);
				setFormAction(FormAction.UPDATE);
			} else {
				setReadOnly(true);
				setFormAction(FormAction.VIEW);
				LOGGER.info(getEntityGkey() + " is system created and cannot be updated. Returning a view only form");
			}
		}
		return super.initForm();
	}

	private static Logger LOGGER = Logger.getLogger(ResourceFormController.class);
}
