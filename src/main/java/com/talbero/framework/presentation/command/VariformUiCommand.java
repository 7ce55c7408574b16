package com.talbero.framework.presentation.command;

import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.variforms.VariformDefinition;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a view (variform) on the client for the command's source.
 */
public class VariformUiCommand extends AbstractBaseCommand {

    /**
     * @param inVariformId the id of the view to open
     */
    public VariformUiCommand(@NotNull String inVariformId) {
        _variformId = inVariformId;
    }

    /**
     * Opens the view through the request context. A view declared with a controller bean gets
     * that controller; an undeclared view opens without one.
     *
     * @return null
     */
    @Override
    public Object execute(@Nullable Map<String, Object> inArguments) {
        VariformDefinition definition = VariformDefinition.find(_variformId);
        String controllerBean = definition == null ? null : definition.getControllerBean();
        LOGGER.debug("Opening view " + _variformId + " (" + _title + ") in " + _destination + " for " + getSource());
        PresentationContextUtils.getRequestContext().openView(_variformId, _title, _destination, getSource(), controllerBean);
        return null;
    }

    /**
     * @param inDestination where the view opens (a tab by default)
     */
    public void setDestination(@NotNull DestinationEnum inDestination) {
        _destination = inDestination;
    }

    /**
     * @param inTitle the view's title
     */
    public void setTitle(@Nullable String inTitle) {
        _title = inTitle;
    }

    private final String _variformId;
    private DestinationEnum _destination = DestinationEnum.TAB;
    private String _title;
    private static final Logger LOGGER = Logger.getLogger(VariformUiCommand.class);
}
