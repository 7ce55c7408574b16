/*
 * Drives the resource group form. On open it checks the row's system-provided flag and scope level
 * against the requesting user, and during editing it keeps the scope and extension lists in step
 * with the chosen scope. Choosing a scope level refreshes the list of scope gkeys for that level,
 * and choosing a gkey refreshes the list of workflow code extensions visible to that level and
 * gkey. Facade errors in either refresh surface as a MessageCollectorWrapperException.
 */
package com.talbero.workflow.presentation;

import com.talbero.extension.portal.ExtensionBeanUtils;
import com.talbero.extension.portal.IExtensionAdminBizFacade;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.lovs.key.IDomainQueryLovKey;
import com.talbero.framework.presentation.lovs.key.LovKeyFactory;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.presentation.ui.ICarinaLovWidget;
import com.talbero.framework.presentation.ui.ICarinaWidget;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.extension.WorkflowExtensionTypes;
import com.talbero.workflow.portal.util.AccessUtils;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Form Controller for Resource Group forms
 *
 */
public class ResourceGroupFormController extends FormController {

	/**
	 * Make the form read only if the entity is system generated or out of scope
	 */
	@Override
	public boolean initForm() {

		if (getEntityGkey() != null) {
			// Uses the requesting user's context, so besides the system-provided flag the row's
			// scope level is compared with the most specific level of the user's broadest allowed
			// scope.
			AccessUtils.AccessReturnType modifiableCheckResult = AccessUtils.checkIfScopedEntityIsModifiable(
					WorkflowField.RESGRP_SYSTEM_PROVIDED,
					PresentationContextUtils.getRequestContext().getUserContext(),
					"ResourceGroup",
					getEntityGkey(),
					WorkflowField.RESGRP_SCOPE_LEVEL);
			if (AccessUtils.AccessReturnType.MODIFIABLE.equals(modifiableCheckResult)) {
				setReadOnly(false);
				setFormAction(FormAction.UPDATE);
			} else {
				setReadOnly(true);
				// Every non-modifiable result leaves the form read-only. Only SYSTEM_PROVIDED also
				// switches to a view form, OUT_OF_SCOPE stops initialization with a BizFailure
				// before super.initForm runs, and the remaining results keep whatever form action
				// was already set.
				switch (modifiableCheckResult) {
					case POSSIBLY_DELETED:
						break;
					case OUT_OF_SCOPE:
						LOGGER.info(getEntityGkey() + " is out of scope and cannot be updated.");
						throw BizFailure.create(WorkflowPropertyKeys.ERROR_WFRG_OUT_OF_SCOPE, null);
					case SYSTEM_PROVIDED:
						LOGGER.info(getEntityGkey() + " is system created and cannot be updated. Returning a view only form");
						setFormAction(FormAction.VIEW);
						break;
					case NOT_FOUND_POSSIBLY_INVALID_GKEY:
						break;
					case UNABLE_TO_DETERMINE_SCOPE:
						break;
				}
			}
		}
		return super.initForm();
	}

	@Override
	public void configure() {
		// Listeners are attached only for widgets present on the form, so a form lacking either
		// scope field still configures.
		super.configure();

		ICarinaLovWidget scopeWidget = (ICarinaLovWidget) getFormWidget(WorkflowGuiMetafield.RESGRP_SCOPE_LEVEL);
		if (scopeWidget != null) {
			scopeWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
				public void safeValueChanged(CarinaFormValueEvent inEvent) {
					// Changing the level only rebuilds the gkey list; the extension list is
					// rebuilt later, when a gkey value changes.
					setScopeLov();
				}
			});
		}

		// Refresh the extension list when the Scope Gkey is chosen.
		ICarinaWidget scopeGkeyWidget = getFormWidget(WorkflowGuiMetafield.RESGRP_SCOPE_GKEY);
		if (scopeGkeyWidget != null) {
			scopeGkeyWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
				public void safeValueChanged(CarinaFormValueEvent inEvent) {
					createExtensionNameQuery();
				}
			});
		}
	}

	private void createExtensionNameQuery() {
		// Restricts the choices to the workflow code extension type and feeds them to the resource
		// content field's list.
		generateExtension(WorkflowExtensionTypes.WORKFLOW_CODE_EXTENSION.getTypeId(), WorkflowGuiMetafield.RES_CONTENT);
	}

	/**
	 * The scope of trigger need not be same scope as of the groovy.
	 * This method is used to get extension codes that are visible (in own scope or ancestor scope) to the given scope of trigger.
	 * Nothing is done unless the scope is global or a scope gkey has been chosen.
	 *
	 * @param inValue - extension type id
	 * @param inDataProvider - field of the widget that receives the extension LOV
	 */
	private void generateExtension(String inValue, MetafieldId inDataProvider) {

		Long triggerScopeLevel = (Long) getFormWidget(WorkflowGuiMetafield.RESGRP_SCOPE_LEVEL).getValue();
		if (triggerScopeLevel == null) {
			return;
		}

		Serializable triggerScopeGkey = (Serializable) getFormWidget(WorkflowGuiMetafield.RESGRP_SCOPE_GKEY).getValue();

		// Example: a non-global level with no gkey chosen yet returns here, while the global level
		// proceeds with a null gkey.
		if (!ScopeCoordinates.GLOBAL_LEVEL.equals(triggerScopeLevel) && triggerScopeGkey == null) {
			return;
		}

		IExtensionAdminBizFacade facade = ExtensionBeanUtils.getExtensionAdminBizFacade();
		MessageCollector collector = MessageCollectorFactory.createMessageCollector();
		//Get the scoped extension of given type visible to the scope.
		DomainQuery dq = facade.getScopedQueryExtensionsForScopedTrigger(FrameworkPresentationUtils.getUserContext(),
				collector,
				triggerScopeLevel.intValue(),
				triggerScopeGkey,
				inValue);
		// Facade problems are raised before the query is used, so the extension list is left
		// unchanged on error.
		if (collector.hasError()) {
			throw new MessageCollectorWrapperException(collector);
		}

		dq.addDqField(ExtensionField.EXT_NAME);
		//Create the LOV
		IDomainQueryLovKey lovKey = LovKeyFactory.valueOf(dq);

		// If the target field is not on the form, the built query is dropped.
		ICarinaWidget extensionWidget = getFormWidget(inDataProvider);
		if (extensionWidget == null) {
			return;
		}
		((ICarinaLovWidget) extensionWidget).setLovKey(lovKey);

	}

	private void setScopeLov() {
		ICarinaWidget scopeWidget = getFormWidget(WorkflowGuiMetafield.RESGRP_SCOPE_LEVEL);
		ICarinaWidget scopeGkeyWidget = getFormWidget(WorkflowGuiMetafield.RESGRP_SCOPE_GKEY);
		if (scopeGkeyWidget != null) {
			Long level = null;
			if (scopeWidget != null) {
				level = (Long) scopeWidget.getValue();
			}
			// Example: no level disables the gkey field; the global level clears and disables it;
			// any other level loads the scope children for that level into the gkey list and
			// enables the field.
			if (level == null) {
				scopeGkeyWidget.setEnabled(false);
			} else {
				if (ScopeCoordinates.GLOBAL_LEVEL.equals(level)) {
					scopeGkeyWidget.setValue(null);
					scopeGkeyWidget.setEnabled(false);
				} else {
					IExtensionAdminBizFacade facade = ExtensionBeanUtils.getExtensionAdminBizFacade();
					MessageCollector collector = MessageCollectorFactory.createMessageCollector();
					RequestContext requestContext = PresentationContextUtils.getRequestContext();
					DomainQuery dq = facade.getScopeChildrenLovKeysQuery(requestContext.getUserContext(),
							collector,
							level.intValue()
					);
					if (collector.hasError()) {
						throw new MessageCollectorWrapperException(collector);
					}

					// Only an LOV widget receives the new list, but the field is enabled either
					// way.
					if (scopeGkeyWidget instanceof ICarinaLovWidget) {
						((ICarinaLovWidget) scopeGkeyWidget).setLovKey(LovKeyFactory.valueOf(dq));
					}
					scopeGkeyWidget.setEnabled(true);
				}
			}
		}
	}
	private static Logger LOGGER = Logger.getLogger(ResourceGroupFormController.class);

}
