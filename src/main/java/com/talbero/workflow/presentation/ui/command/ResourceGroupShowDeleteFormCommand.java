/*
 * Screens the selected resource groups before the standard show-delete flow runs. Each key is
 * checked on its own against the group's system-provided flag and its scope level. Modifiable keys
 * go on to the base class, and each rejected key adds a message. The collected errors are thrown
 * only after the base class has run, so the allowed groups still reach the delete flow even when
 * part of the selection was refused.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.portal.util.AccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is created to show a warning dialog to user if user is trying to delete a system provided group
 */
public class ResourceGroupShowDeleteFormCommand extends ShowDeleteFormCommand
{
    /**
     * Constructor
     *
     * @param inFormId
     */
    public ResourceGroupShowDeleteFormCommand(String inFormId)
    {
        super(inFormId);
        // Installs the delete command the base flow uses for the keys that pass the check.
        setDeleteCommand(new ResourceGroupDeleteFormDataCommand());
    }

    /**
     * Override base class
     *
     * @param inEntityName
     * @param inPrimaryKeys
     */
    @Override
    public void execute(String inEntityName, Serializable[] inPrimaryKeys)
    {
        // Accepted keys keep the order in which they were selected.
        List<Serializable> deletableKeys = new ArrayList<Serializable>();
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        //First find if the groups selected are for deletion.
        //These would be groups which are system provided.
        //Also groups which are out of scope
        for (Serializable gkey : inPrimaryKeys)
        {
            // The check reads the user context from the current request on each pass and uses the
            // group's scope-level field for the scope test.
            AccessUtils.AccessReturnType modifiableCheckResult = AccessUtils.checkIfScopedEntityIsModifiable(WorkflowField.RESGRP_SYSTEM_PROVIDED,
                                                PresentationContextUtils.getRequestContext().getUserContext(),
                                                inEntityName,
                                                gkey,
                                                WorkflowField.RESGRP_SCOPE_LEVEL);
            if( modifiableCheckResult == AccessUtils.AccessReturnType.MODIFIABLE)
            {
                deletableKeys.add(gkey);
            }
            else
            {
                // System-provided and out-of-scope groups add a BizFailure, and a group that may
                // already be deleted adds a BizViolation asking the user to refresh.
                switch (modifiableCheckResult)
                {
                    case SYSTEM_PROVIDED:
                        mc.appendMessage(BizFailure.create(WorkflowPropertyKeys.CANNOT_DELETE_WFRG_AS_IT_SYSTEM_PROVIDED,null));
                        break;
                    case OUT_OF_SCOPE:
                        mc.appendMessage(BizFailure.create(WorkflowPropertyKeys.ERROR_WFRG_OUT_OF_SCOPE,null));
                        break;
                    case  POSSIBLY_DELETED:
                        mc.appendMessage(BizViolation.create(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH,null));
                        break;
                    default:
                        // Any other result is only logged at debug level; the key is dropped
                        // without a message to the user.
                        LOGGER.debug("Unexpected error querying resource for modifiable "  + modifiableCheckResult);
                        break;
                }
            }
        }
        // When no key passes the check, the base flow is skipped entirely.
        if (!deletableKeys.isEmpty())
        {
            Serializable[] availableForDelete = new Serializable[deletableKeys.size()];
            // toArray fills the presized array, keeping the accepted keys in selection order.
            super.execute(inEntityName, deletableKeys.toArray(availableForDelete));
        }
        if (mc.hasError())
        {
            // Thrown after the base call, so refusals are reported even when some groups were
            // handed on for deletion.
            throw new MessageCollectorWrapperException(mc);
        }

    }

    private static final Logger LOGGER = Logger.getLogger(ResourceGroupShowDeleteFormCommand.class);
}
