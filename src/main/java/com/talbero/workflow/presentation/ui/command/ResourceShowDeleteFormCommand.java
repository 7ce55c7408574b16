/*
 * Screens the selected resources before the standard show-delete flow runs. Each key is checked
 * individually against the resource's system-provided flag. Modifiable keys go on to the base
 * class, and each refused key adds a message. Collected errors are thrown only after the base
 * class has run, so the accepted resources still reach the delete flow.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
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
 * Deletes only the resources that are modifiable and reports the ones that are not.
 */
public class ResourceShowDeleteFormCommand extends ShowDeleteFormCommand
{
    /**
     * Constructor
     *
     * @param inFormId
     */
    public ResourceShowDeleteFormCommand(String inFormId)
    {
        super(inFormId);
        // Installs ResourceDeleteFormDataCommand so the accepted keys are deleted through the
        // resource submitter.
        setDeleteCommand(new ResourceDeleteFormDataCommand());
    }

    @Override
    public void execute(String inEntityName, Serializable[] inPrimaryKeys)
    {
        List<Serializable> deletableKeys = new ArrayList<Serializable>();
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        //First find if the resources selected are for deletion.
        //These would be resources which are system provided.
        for (Serializable gkey : inPrimaryKeys)
        {
            // The request context is looked up again for every key.
            RequestContext requestContext = PresentationContextUtils.getRequestContext();
            // Unlike the group check, this call is given no scope-level field, so only the
            // system-provided flag and whether the record still exists decide the result.
            AccessUtils.AccessReturnType modifiableCheckResult = AccessUtils.checkIfEntityIsModifiable(WorkflowField.RES_SYSTEM_PROVIDED, requestContext.getUserContext(), inEntityName, gkey);
            if( modifiableCheckResult == AccessUtils.AccessReturnType.MODIFIABLE)
            {
                deletableKeys.add(gkey);
            }
            else
            {
                // A system-provided resource adds a BizFailure, and a possibly deleted resource
                // adds a BizViolation asking the user to refresh.
                switch (modifiableCheckResult)
                {
                    case SYSTEM_PROVIDED:
                        mc.appendMessage(BizFailure.create(WorkflowPropertyKeys.CANNOT_DELETE_WFR_AS_IT_SYSTEM_PROVIDED,null));
                        break;
                    case  POSSIBLY_DELETED:
                        mc.appendMessage(BizViolation.create(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH,null));
                        break;
                    default:
                        // Any other result is only logged at debug level, and the key is dropped
                        // without a message to the user.
                        LOGGER.debug("Unexpected error querying resource for modifiable "  + modifiableCheckResult);
                        break;
                }
            }
        }
        // The base flow runs only when at least one key was accepted.
        if (!deletableKeys.isEmpty())
        {
            Serializable[] availableForDelete = new Serializable[deletableKeys.size()];
            super.execute(inEntityName, deletableKeys.toArray(availableForDelete));
        }
        if (mc.hasError())
        {
            // The collected messages are thrown after the accepted keys have been passed on.
            throw new MessageCollectorWrapperException(mc);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ResourceShowDeleteFormCommand.class);
}
