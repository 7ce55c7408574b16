package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.presentation.command.DeleteFormDataCommand;

public class ResourceGroupDeleteFormDataCommand extends DeleteFormDataCommand
{
    /**
     * Sends deletes through the workflow facade, which deletes each group with its associated
     * artifacts.
     */
    public ResourceGroupDeleteFormDataCommand()
    {
        setSubmitter(new ResourceGroupDeleteSubmitter());
    }
}
