package com.talbero.workflow.portal.util;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.ScopedQueryUtils;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.ResourceGroup;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class will have utility method needed by business rules and workflow
 */
public class WorkflowAndBusinessRuleUtils {

    private WorkflowAndBusinessRuleUtils() {
    }


    /**
     * This method will return the effective Resource Group with the given resources' group name
     * within the effective scope of the given user context.
     *
     * @param inUserContext - current user
     * @param inIResources -  the resources that your are starting the workflow process for.
     * @return The Resource Group with the most specific matching scope, or null if none is found.
     */
    @Nullable
    public static ResourceGroup findEffectiveScopedResourceGroup(
            @NotNull UserContext inUserContext, @NotNull IResources inIResources) {
        DomainQuery dq = QueryUtils.createDomainQuery("ResourceGroup");
        dq.addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_NAME, inIResources.getResourceGroupName()));
        // Combined with the name filter, this can match groups of the same name at several scope
        // levels.
        dq.addDqPredicate(ScopedQueryUtils.getEntityPredicateForEffectiveScope(inUserContext.getScopeCoordinate(),
                WorkflowField.RESGRP_SCOPE_LEVEL, WorkflowField.RESGRP_SCOPE_GKEY));
        // The descending level order is what lets get(0) below pick the most specific match.
        dq.addDqOrdering(Ordering.desc(WorkflowField.RESGRP_SCOPE_LEVEL));
        // Framework scoping is off so only the explicit scope predicate above decides which groups
        // match.
        dq.setScopingEnabled(false);

        List<ResourceGroup> resGrps = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        //The one with the most specific scope level comes first
        ResourceGroup candidate = resGrps.isEmpty() ? null:resGrps.get(0);
        LOGGER.debug("Found " + resGrps.size() + " resource groups, returning the first one " + candidate);
        return candidate;
    }

    /**
     * @return DomainQuery for the ResourceGroup entity constructed for the broadest viewable scope of
     * the user on the scope it is being utilized in.
     */
    public static DomainQuery getResourceGroupQueryForBroadestViewableScope(UserContext inUserContext,
                                                                            MessageCollector inMessageCollector) {
        // The ordering matches findEffectiveScopedResourceGroup, most specific level first.
        DomainQuery domainQuery = ScopedQueryUtils.getEntityQueryForBroadestViewableScope(inUserContext,
                "ResourceGroup", WorkflowField.RESGRP_SCOPE_LEVEL, WorkflowField.RESGRP_SCOPE_GKEY);
        domainQuery.addDqOrderings(new Ordering[]{Ordering.desc(WorkflowField.RESGRP_SCOPE_LEVEL)});
        return domainQuery;
    }


    /**
     * The group is resolved from the transaction's bound user context, not from a parameter, so a
     * user context must be bound when this runs. Throws BizFailure RESOURCE_GROUP_NOT_FOUND,
     * carrying the group name, when no group matches.
     */
    public static Serializable startWorkflowProcessInstance(@NotNull String inProcessName,
                                                            @NotNull Map<String, Object> inParams,
                                                            @NotNull IResources inResources,
                                                            @NotNull IWorkflowManager inManager) {
        // Interval timings are reported at DEBUG level.
        CodeTimer ct = new CodeTimer(LOGGER,Level.DEBUG);
        ct.reportInterval("START - starting to launch a new workflow subprocess in the persistence template");

        // Find the effective (most specific matching scope) resource group and use it
        ResourceGroup rg = findEffectiveScopedResourceGroup(TransactionParms.getBoundUserContext(), inResources);
        if (rg == null) {
             String defaultMessage = "Resource group " + inResources.getResourceGroupName() + " not found";
            LOGGER.error(defaultMessage);
            throw BizFailure.create(WorkflowPropertyKeys.RESOURCE_GROUP_NOT_FOUND, null, defaultMessage,
                    new Object[]{inResources.getResourceGroupName()});
        }
        // The returned id is the manager's process instance id, passed back unchanged.
        Serializable pid = inManager.startProcessInstance(rg, inProcessName, inParams);
        ct.reportInterval("END - launched a new workflow process in the persistence template - pid = " + pid);
        return pid;
    }

    public static Serializable startWorkflowProcessInstance(@NotNull String inProcessName,
                                                            @NotNull Map<String, Object> inParams,
                                                            @NotNull IResources inResources) {
        // This overload looks up the "workflowManager" bean on every call, then delegates.
        IWorkflowManager workflowManager = (IWorkflowManager)Roastery.getBean("workflowManager");
        return startWorkflowProcessInstance(inProcessName, inParams, inResources, workflowManager);
    }

    private static final Logger LOGGER = LogManager.getLogger(WorkflowAndBusinessRuleUtils.class);

}
