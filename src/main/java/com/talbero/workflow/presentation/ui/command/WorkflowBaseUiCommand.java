/*
 * Shared base for workflow submit commands: setup fills the protected fields with a new response,
 * a new message collector, the workflow facade bean and the current user context, and handleErrors
 * moves a result's messages into a response when that result has an error.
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

public class WorkflowBaseUiCommand extends DefaultSubmitCommand {

  protected MessageCollector _mc;
  protected BizResponse _saveResponse;
  protected IWorkflowBizFacade _bizFacade;
  protected UserContext _userContext;

  /**
   * Must run before subclasses read these fields, which are null until then; each call replaces
   * all four.
   */
  public void setup() {
    _saveResponse = new BizResponse();
    _mc = MessageCollectorFactory.createMessageCollector();
    _bizFacade = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
    _userContext = FrameworkPresentationUtils.getUserContext();
  }

  protected void handleErrors(final MessageCollector inResultMessageCollector, final BizResponse inBizResponse) {
    // A collector with no error leaves the response unchanged.
    if(inResultMessageCollector.hasError()){
      MessageCollectorUtils.appendMessages(inBizResponse.getMessageCollector(), inResultMessageCollector);
    }
  }
}
