/*
 * Base facade that answers the resource-group lookups shared by the workflow and business-rule
 * facades by passing each call unchanged to static methods of WorkflowAndBusinessRuleUtils. It
 * holds no state, so subclasses inherit both lookups as they are; BusinessRuleBizFacadeImpl uses
 * findEffectiveScopedResourceGroup to choose the group whose rules it runs.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IWorkflowAndBusinessRuleBizFacade;
import com.talbero.workflow.portal.util.WorkflowAndBusinessRuleUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Overrides methods in IWorkflowAndBusinessRuleBizFacade with actual implementations
 * 
 */
@SuppressWarnings("CloneableClassWithoutClone")
public class BaseWorkflowAndBusinessRuleBizFacadeImpl implements IWorkflowAndBusinessRuleBizFacade {

  /**
   * The caller's message collector goes straight to the utility, so whatever that call records
   * ends up in the caller's collector.
   */
  public DomainQuery getResourceGroupQueryForBroadestViewableScope(UserContext inUserContext, MessageCollector inMessageCollector) {
    return WorkflowAndBusinessRuleUtils.getResourceGroupQueryForBroadestViewableScope(inUserContext, inMessageCollector);
  }

  /**
   * BusinessRuleBizFacadeImpl.execute treats a null result from this lookup as a missing group and
   * reports it rather than running rules.
   */
  public ResourceGroup findEffectiveScopedResourceGroup(@NotNull UserContext inUserContext, @NotNull IResources inIResources) {
    return WorkflowAndBusinessRuleUtils.findEffectiveScopedResourceGroup(inUserContext, inIResources);
  }
}
