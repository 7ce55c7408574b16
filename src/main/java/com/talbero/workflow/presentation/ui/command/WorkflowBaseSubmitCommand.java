/*
 * Base submit command for workflow screens that holds state shared with subclasses: a message
 * collector, a save response, the workflow business facade looked up as a bean from the portal
 * context, and the current user context. setup must run before subclasses read these fields, since
 * each one stays null until it is called.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.ui.command.DefaultSubmitCommand;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

public class WorkflowBaseSubmitCommand extends DefaultSubmitCommand {
    protected MessageCollector _mc;
    protected BizResponse _saveResponse;
    // Contains the business facade instances that are used for processing.
    protected IWorkflowBizFacade _bizFacade;
    protected UserContext _userContext;

    public void setup() {
        _saveResponse = new BizResponse();
        _mc = MessageCollectorFactory.createMessageCollector();
        _bizFacade = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
        _userContext = FrameworkPresentationUtils.getUserContext();
    }

    /**
     * The result collector's messages are appended to the response's collector only when the
     * result reports an error; otherwise the response is left unchanged.
     */
    protected void handleErrors(MessageCollector inResultMessageCollector, BizResponse inBizResponse) {
        if (inResultMessageCollector.hasError()) {
            MessageCollectorUtils.appendMessages(inBizResponse.getMessageCollector(),inResultMessageCollector);
        }
    }
}
