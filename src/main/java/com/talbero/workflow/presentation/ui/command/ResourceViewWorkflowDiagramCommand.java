/*
 * Opens the GRAPHIC_WORKFLOW_VIEW form in a tab for the selected resource and uses the resource's
 * name as the tab title. In a rich UI request context, it first tries to look up the
 * workflowController session bean; if that lookup throws, it shows a not-available message and
 * stops. The name comes from a field fetch on the first selected key. A missing key, a missing
 * value object, or a record treated as deleted means no tab opens, and the violation is only
 * logged.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.AbstractBaseCommand;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.context.IRichUiRequestContext;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.presentation.ui.message.OptionDialog;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * ResourceViewWorkflowDiagramCommand.java
 * <p/>A User Command that shows the graphic workflow view of a resource in a tab.
 *
 */
public class ResourceViewWorkflowDiagramCommand extends AbstractBaseCommand
{

    /**
     * This entity name is used for the field fetch in fetchCurrentValues.
     */
    private static final String ENTITY_NAME = "Resource";

    /**
     * execute a user command
     *
     * @return always null
     */
    @Override
    public Object execute(@Nullable Map<String, Object> inArguments)
    {
        RequestContext requestContext = PresentationContextUtils.getRequestContext();
        // Request contexts that are not rich UI contexts skip the controller probe and go straight
        // to opening the view.
        if (requestContext instanceof IRichUiRequestContext)
        {
            // The bean returned by the lookup is discarded; only whether the lookup throws
            // matters.
            try
            {
                ((IRichUiRequestContext) requestContext).getSessionLocalBean("workflowController");
            }
            catch (Exception inE)
            {
                LOGGER.debug(inE.getLocalizedMessage(), inE);
                OptionDialog.showMessage(WorkflowPropertyKeys.NOT_AVAILABLE_ON_THIS_PLATFORM,
                        WorkflowPropertyKeys.NOT_AVAILABLE, "errorMessage", ButtonTypes.OK,
                        null);
                // Returning here means no tab is created.
                return null;
            }
        }
        VariformUiCommand variformUiCommand = new VariformUiCommand("GRAPHIC_WORKFLOW_VIEW");
        variformUiCommand.setDestination(DestinationEnum.TAB);
        // get(0) needs at least one selected row. Only the first key supplies the title, while the
        // form receives the whole source.
        Serializable resourceGkey = (Serializable) getSource().get(0);
        variformUiCommand.setSource(getSource());
        try
        {
            ValueHolder vh = fetchCurrentValues(resourceGkey);
            // A null holder, which comes from a null key or an empty fetch, ends the command
            // without opening the tab or telling the user.
            if (vh != null)
            {
                String resourceName = (String) vh.getFieldValue(WorkflowGuiMetafield.RES_NAME);
                variformUiCommand.setTitle(resourceName);
                variformUiCommand.execute(inArguments);
            }
        }
        catch (BizViolation inBizViolation)
        {
            // The violation is logged at debug level only, so the user sees no message and no tab.
            LOGGER.debug(inBizViolation.getLocalizedMessage(), inBizViolation);

        }
        return null;
    }

    /**
     * Method that gets the list of vitals that should be filled in with values from fetch.
     */
    private MetafieldIdList getMetafieldsToFetch()
    {
        // Only the primary key and the name are fetched, because the title needs just the name.
        MetafieldId[] arr = {WorkflowGuiMetafield.RES_GKEY, WorkflowGuiMetafield.RES_NAME};
        return new MetafieldIdList(arr);
    }
    /**
     * Retrieve the current values of the given entity and fill in the vitals.
     *
     * @param inEntityGkey primary key of entity to update
     * @throws BizViolation if trouble while calling business facade
     */
    @Nullable
    private ValueHolder fetchCurrentValues(@Nullable Serializable inEntityGkey)
            throws BizViolation
    {
        // A null key returns null without querying.
        ValueObject valueObject = null;
        if (inEntityGkey != null)
        {
            valueObject =
                    FrameworkPresentationUtils.getEntityFieldValues(ENTITY_NAME, inEntityGkey, getMetafieldsToFetch(), false);

            // A value object that comes back without a primary key is taken to mean the record is
            // gone, and the caller is told to refresh.
            if (valueObject != null && valueObject.getEntityPrimaryKey() == null)
            {
                throw BizViolation.create(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH, null);
            }
        }
        return valueObject;
    }


    private static final Logger LOGGER = Logger.getLogger(ResourceViewWorkflowDiagramCommand.class);
}
