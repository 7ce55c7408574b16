/*
 * Compiles the resources of the selected resource groups through the workflow business facade and
 * reports the result in a dialog. The command's source keys go to the facade as an array together
 * with the current user context and a new message collector. If the collector holds an error, an
 * error dialog shows the collected messages; otherwise an information message confirms the
 * compile.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.AbstractBaseCommand;
import com.talbero.framework.presentation.ui.message.MessageDialog;
import com.talbero.framework.presentation.ui.message.OptionDialog;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A command to compile resources in the resource group
 *
 */
public class CompileResourceGroupResourcesCommand extends AbstractBaseCommand
{

    public Object execute(@Nullable Map<String, Object> inArguments)
    {
        // A new collector on each run keeps messages from an earlier execution out of this result.
        final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        IWorkflowBizFacade bizFacade = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
        bizFacade.compileResourceGroupResources(FrameworkPresentationUtils.getUserContext(), mc, getSourceAsArray());
        // Only a collector that reports an error leads to the failure dialog; in every other case
        // the success message is shown.
        if (mc.hasError())
        {
            MessageDialog.showMessageDialog(mc, FrameworkUiPropertyKeys.FAILURE__REQUEST_VERBOSE,
                    FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR);
        }
        else
        {
            OptionDialog.showInformation(WorkflowPropertyKeys.RESOURCE_GROUP_RESOURCES_COMPILED_MSG,
                    WorkflowPropertyKeys.RESOURCE_GROUP_RESOURCES_COMPILED_TITLE);
        }
        // The command always returns null, because its outcome is shown to the user rather than
        // returned.
        return null;
    }
}
