/*
 * Deletes resource groups by primary key through the workflow business facade. Errors collected
 * during the call are turned into the BizResponse array that DeleteFormDataCommand expects.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.DeleteFormDataCommand;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResourceGroupDeleteSubmitter implements DeleteFormDataCommand.IDeleteSubmitter
{

    /**
     * inEntityName is not used; every selected key is sent to the facade in one call.
     */
    public BizResponse[] submit(String inEntityName, Serializable[] inPrimaryKeys)
    {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        IWorkflowBizFacade bizFacade = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");

        UserContext userContext = FrameworkPresentationUtils.getUserContext();
        bizFacade.deleteResourceGroup(userContext, mc, inPrimaryKeys);


        List<BizResponse> bizResponses = handleErrors(mc);
        // The array is empty on success and has one element when the collector reports an error.
        return bizResponses.toArray(new BizResponse[bizResponses.size()]);

    }

    /**
     * All collected messages are copied into a single response, so the caller gets at most one
     * response however many keys failed.
     */
    private List<BizResponse> handleErrors(MessageCollector inMessageCollector)
    {
        List<BizResponse> bizResponses = new ArrayList<BizResponse>();
        if (inMessageCollector.hasError())
        {
            BizResponse br = new BizResponse();
            MessageCollectorUtils.appendMessages(br.getMessageCollector(), inMessageCollector);
            bizResponses.add(br);
        }
        return bizResponses;
    }
}
