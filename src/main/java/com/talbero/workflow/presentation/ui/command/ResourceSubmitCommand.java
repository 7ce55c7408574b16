package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;

import java.io.Serializable;
import java.util.Map;

/**
 * A user command to save the resource
 *
 */
public class ResourceSubmitCommand extends WorkflowBaseSubmitCommand
{
    /**
     * Constructor
     */
    public ResourceSubmitCommand()
    {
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
    public BizResponse execute(Map<String,Object> inAttrs,
                               String inEntityName,
                               Serializable inEntityGkey,
                               FieldChanges inOutFieldChanges)
    {
        setup();
        // setup() must run before the inherited facade, context, collector and response fields are
        // used. The same response object is returned after handleErrors.
        _bizFacade.createOrUpdateResource(_userContext, _mc, inEntityGkey, inOutFieldChanges);
        handleErrors(_mc, _saveResponse);
        return _saveResponse;
    }
}
