package com.talbero.framework.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The submit of an entity form, run in the unit of work of the request; each form's command
 * overrides it to create or update its entity from the form's field changes.
 */
public class DefaultSubmitCommand {

    /**
     * @param inAttrs           the form's attributes, may be null
     * @param inEntityName      the entity, e.g. "Resource"
     * @param inEntityGkey      the entity's key; null to create one
     * @param inOutFieldChanges the changed fields
     * @return the response; its collector holds the errors
     */
    @NotNull
    public BizResponse execute(@Nullable Map<String, Object> inAttrs, @NotNull String inEntityName, @Nullable Serializable inEntityGkey,
                               @NotNull FieldChanges inOutFieldChanges) {
        return new BizResponse();
    }
}
