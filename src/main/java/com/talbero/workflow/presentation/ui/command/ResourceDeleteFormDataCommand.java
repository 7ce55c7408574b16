/*
 * Delete command for resources that replaces the inherited submitter with ResourceDeleteSubmitter,
 * so deletion goes through the workflow facade.
 */
package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.presentation.command.DeleteFormDataCommand;

import org.apache.log4j.Logger;

public class ResourceDeleteFormDataCommand extends DeleteFormDataCommand
{
    public ResourceDeleteFormDataCommand()
    {
        setSubmitter(new ResourceDeleteSubmitter());
    }

    private static final Logger LOGGER = Logger.getLogger(ResourceDeleteFormDataCommand.class);
}
