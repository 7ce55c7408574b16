/*
 * Runs business rules over a list of facts. It resolves the effective scoped ResourceGroup for the
 * caller's resources through the inherited lookup, then passes the group, facts and global map to
 * the "businessRuleManager" bean. A missing group is reported as a SEVERE message and logged; any
 * exception raised inside the try, not only BizFailure, is wrapped as a rule-firing failure in the
 * collector and logged. Only the bean lookup, which sits before the try, can still throw to the
 * caller.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IBusinessRuleManager;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IBusinessRuleBizFacade;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Overrides methods in IBusinessRuleBizFacade with actual implementations
 * 
 * 
 */
@SuppressWarnings("CloneableClassWithoutClone")
public class BusinessRuleBizFacadeImpl extends BaseWorkflowAndBusinessRuleBizFacadeImpl implements IBusinessRuleBizFacade {

  public void execute(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull IResources inResources, @NotNull List<Object> inFacts, Map<String,Object> inGlobalMap) {
    IBusinessRuleManager businessRuleManager = (IBusinessRuleManager) Roastery.getBean("businessRuleManager");
    try {
    ResourceGroup resourceGroup = findEffectiveScopedResourceGroup(inUserContext, inResources);

    if (resourceGroup != null) {
        businessRuleManager.execute(resourceGroup, inFacts, inGlobalMap);
      } else {
        String defaultMessage = "Resource group " + inResources.getResourceGroupName() + " not found";
        // The group name appears in the fallback text and again as the parameter for the localized
        // RESOURCE_GROUP_NOT_FOUND message.
        inMessageCollector.appendMessage(MessageLevel.SEVERE, WorkflowPropertyKeys.RESOURCE_GROUP_NOT_FOUND, defaultMessage, new Object[]{inResources.getResourceGroupName()});
        LOGGER.error(defaultMessage);
      }
    } catch(Exception ex) {
      // Catching Exception turns any runtime error from the lookup or the rule run into a
      // collector message, so the caller must inspect the collector to detect failure.
      inMessageCollector.appendMessage(BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_FIRE_RULE, ex));
      LOGGER.error(ex);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(BusinessRuleBizFacadeImpl.class);

}
