/*
 * Builds the drop-down value lists used by the workflow screens. fetchLov compares the requested
 * key with the four key constants and hands off to one private builder per key. The builders
 * produce a fixed list of two resource types, the scope levels the user may pick, the scope nodes
 * at the user's login level, and a query-backed list of resource names. Each builder creates a new
 * list on every call, and the two scope builders fetch the entityScoper bean each time, so no
 * state is kept between calls beyond the static constants.
 */
package com.talbero.workflow.presentation.lovs;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.IScopeEnum;
import com.talbero.framework.persistence.scope.EntityScoper;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.lovs.Lov;
import com.talbero.framework.presentation.lovs.LovFactory;
import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.presentation.lovs.Style;
import com.talbero.framework.presentation.lovs.key.LovKey;
import com.talbero.framework.presentation.lovs.key.LovKeyFactory;
import com.talbero.framework.presentation.lovs.list.BasicLov;
import com.talbero.framework.presentation.lovs.list.DomainQueryLov;
import com.talbero.framework.presentation.lovs.list.ObsoleteFilteredDomainQueryLov;
import com.talbero.framework.presentation.lovs.value.LabelAndValue;
import com.talbero.framework.presentation.lovs.value.LocalizedLovValue;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public class WorkflowLovFactory implements LovFactory
{
    /**
     * Resource Type LOV
     */
    public static final LovKey RESOURCE_TYPE = LovKeyFactory.valueOf("workflowLov.resourceType");

    /**
     * CRUD LOV
     */
    public static final LovKey WORKFLOW_CRUD_SCOPES = LovKeyFactory.valueOf("workflowLov.resourceGroup.crud.scopes");

    /**
     * Workflow scope paths LOV
     */
    public static final LovKey WORKFLOW_SCOPE_PATHS = LovKeyFactory.valueOf("workflowLov.resourceGroup.crud.scopepaths");

    /**
     * Resources for Crud group
     */
    public static final LovKey WORKFLOW_RESOURCES_FOR_GROUP = LovKeyFactory.valueOf("workflowLov.resourcesForGroup");

    /**
     * Each of these strings serves as both the label and the stored value of its resource type
     * entry.
     */
    private static final String BPMN2 = "org.drools.builder.ResourceType.BPMN2";
    private static final String DRL = "org.drools.builder.ResourceType.DRL";

    /**
     * Constructor
     */
    public WorkflowLovFactory()
    {
    }

    /**
     * Keys are matched with equals, in the order written, and the first match wins.
     */
    public Lov fetchLov(LovKey inLovKey, RequestContext inRequestContext)
    {
        if (RESOURCE_TYPE.equals(inLovKey))
        {
            return getResourceTypeLov();
        }
        else if (WORKFLOW_CRUD_SCOPES.equals(inLovKey))
        {
            return createWorkflowCrudScopes(inRequestContext);
        }
        else if (WORKFLOW_SCOPE_PATHS.equals(inLovKey))
        {
            return fetchDefaultToLoginPathLov(inLovKey, inRequestContext);
        }
        else if (WORKFLOW_RESOURCES_FOR_GROUP.equals(inLovKey))
        {
            return fetchResourcesForGroup();
        }
        // A null result means the key is not one of the four this factory builds.
        return null;
    }

    private Lov getResourceTypeLov()
    {
        // The list holds exactly two entries, BPMN2 then DRL, in that order.
        BasicLov lov = new BasicLov();
        lov.addLovEntry(new LocalizedLovValue(BPMN2, BPMN2));
        lov.addLovEntry(new LocalizedLovValue(DRL, DRL));
        return lov;
    }

    private Lov createWorkflowCrudScopes(RequestContext inRequestContext)
    {
        UserContext userContext = inRequestContext.getUserContext();
        // The user's broadest allowed scope sets the lower bound for the levels offered below.
        ScopeCoordinates broadestAllowedScopeCoordinates = userContext.getBroadestAllowedScope();
        int broadestScopeLevel = broadestAllowedScopeCoordinates.getMostSpecificScopeLevel();

        EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
        // Five is only the starting capacity; the list grows if more scope levels qualify.
        Collection<LovValue> lovOfNodes = new ArrayList<LovValue>(5);
        // A larger level number is a narrower scope. For example, a broadest level of 2 with
        // supported levels 1, 2 and 3 yields entries for 2 and 3 only.
        for (IScopeEnum scopeEnum : scoper.getSupportedFlexibleScopeEnumList())
        {
            //Add only equal or narrow scopes.
            if(broadestScopeLevel <= scopeEnum.getScopeLevel().intValue())
            {
                // The label is the scope's description property key, and the value is its level
                // written as a decimal string, such as "3".
                lovOfNodes.add(new LabelAndValue(scopeEnum.getDescriptionPropertyKey(),String.valueOf(scopeEnum.getScopeLevel())));
            }
        }
        BasicLov lov = new BasicLov();
        lov.setCollection(lovOfNodes);
        return lov;
    }

    @Nullable
    private Lov fetchDefaultToLoginPathLov(LovKey inLovKey, RequestContext inRequestContext)
    {
        EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
        ScopeCoordinates loginScope =  inRequestContext.getUserContext().getScopeCoordinate();
        // The login level is capped at the most specific level the scoper supports. A login at
        // level 4 with a scoper maximum of 3 gives 3.
        int scopeLevel =  Math.min(loginScope.getMostSpecificScopeLevel(),scoper.getMostSpecificSupportedScopeEnum().getScopeLevel());
        // At the global level or below, no node list is built and the method returns null.
        if (scopeLevel > ScopeCoordinates.GLOBAL_LEVEL)
        {
            DomainQuery dq = scoper.createScopeNodeEntityLevelQuery(scoper.getScopeEnum(scopeLevel), loginScope);
            // If the scoper builds no query for this level, the method falls through and returns
            // null.
            if (dq != null)
            {
                // Scoping is turned off on the query itself, leaving the login scope passed to the
                // query builder to decide which nodes match.
                dq.setScopingEnabled(false);
                // The filter carried by the requested key is passed on to the list.
                return new ObsoleteFilteredDomainQueryLov(dq, Style.STYLE_DEFAULT, inLovKey.getFilter());
            }
        }
        return null;
    }

    private Lov fetchResourcesForGroup()
    {
        // The query covers the Resource entity and fetches only the resource name field. Scoping
        // is turned off, so the list is not narrowed by the user's scope.
        DomainQuery dq = QueryUtils.createDomainQuery("Resource").addDqField(WorkflowField.RES_NAME);
        dq.setScopingEnabled(false);
        return new DomainQueryLov(dq,Style.STYLE_DEFAULT);
    }

}
