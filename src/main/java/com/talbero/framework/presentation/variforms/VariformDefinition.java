package com.talbero.framework.presentation.variforms;

import com.talbero.framework.portal.context.PortalApplicationContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view (variform) declared in the application context: its id and the bean of its controller.
 */
public class VariformDefinition {

    /**
     * @param inVariformId     the view's id, e.g. "GRAPHIC_WORKFLOW_VIEW"
     * @param inControllerBean the bean name of the view's controller, null if it has none
     */
    public VariformDefinition(@NotNull String inVariformId, @Nullable String inControllerBean) {
        _variformId = inVariformId;
        _controllerBean = inControllerBean;
    }

    /**
     * @param inVariformId a view id
     * @return the view's definition among the beans of the application context, null if none
     */
    @Nullable
    public static VariformDefinition find(@NotNull String inVariformId) {
        for (VariformDefinition definition : PortalApplicationContext.getBeanFactory().getBeansOfType(VariformDefinition.class).values()) {
            if (definition.getVariformId().equals(inVariformId)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * @return the view's id
     */
    @NotNull
    public String getVariformId() {
        return _variformId;
    }

    /**
     * @return the bean name of the view's controller, null if it has none
     */
    @Nullable
    public String getControllerBean() {
        return _controllerBean;
    }

    private final String _variformId;
    private final String _controllerBean;
}
