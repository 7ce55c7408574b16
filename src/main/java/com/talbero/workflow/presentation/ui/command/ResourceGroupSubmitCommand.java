package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;

import java.io.Serializable;
import java.util.Map;

/**
 * A user command to save the resource group
 *
 */
public class ResourceGroupSubmitCommand extends WorkflowBaseSubmitCommand
{
    /**
     * Constructor
     */
    public ResourceGroupSubmitCommand()
    {
        super();
    }

    /**
     * Execute method
     *
     * @param inAttrs
     * @param inEntityName
     * @param inEntityGkey
     * @param inOutFieldChanges
     * @return
     */
    @Override
    public BizResponse execute(Map<String, Object> inAttrs, String inEntityName, Serializable inEntityGkey, FieldChanges inOutFieldChanges)
    {
        // setup() must run before the inherited facade, context, collector and response fields are
        // used.
        setup();
        _bizFacade.createOrUpdateResourceGroup(_userContext, _mc, inEntityGkey, inOutFieldChanges);
        // The same response object is returned after it has been passed to handleErrors.
        handleErrors(_mc, _saveResponse);
        return _saveResponse;
    }
}
