package com.talbero.framework.presentation.view;

import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.framework.presentation.util.FrameworkUserActions;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side of an entity table: the query of its rows, the actions the user may take, and the
 * deletion of selected rows.
 */
public class DefaultSharedUiTableManager {

    /**
     * @return the query of the table's rows: all rows of the entity
     */
    @NotNull
    public DomainQuery createQuery() {
        return QueryUtils.createDomainQuery(getEntityName());
    }

    /**
     * @param inAction an action on the table
     * @return whether the user may take it; true here
     */
    public boolean isGrantedBySecurity(@NotNull UserAction inAction) {
        return true;
    }

    /**
     * Deletes selected rows through the table's delete command.
     *
     * @param inFormId      the id of the delete form
     * @param inPrimaryKeys the selected rows' keys
     * @param inArgs        the screen's arguments, may be null
     */
    public void deleteSelectedEntities(@NotNull String inFormId, @NotNull Serializable[] inPrimaryKeys, @Nullable Map inArgs) {
        if (!isGrantedBySecurity(FrameworkUserActions.DELETE)) {
            throw BizFailure.create(ACTION_NOT_ALLOWED, null, FrameworkUserActions.DELETE.getId(), getEntityName());
        }
        getEntityDeleteCommand(inFormId, inArgs).execute(getEntityName(), inPrimaryKeys);
    }

    /**
     * @param inFormId the id of the delete form
     * @param inArgs   the screen's arguments, may be null
     * @return the command deleting selected rows
     */
    @NotNull
    protected IEntityCommand getEntityDeleteCommand(@NotNull String inFormId, @Nullable Map inArgs) {
        return new ShowDeleteFormCommand(inFormId);
    }

    /**
     * @return the entity the table shows
     */
    @NotNull
    public String getEntityName() {
        if (_entityName == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " has no entity name");
        }
        return _entityName;
    }

    /**
     * @param inEntityName the entity the table shows, e.g. "Resource"
     */
    public void setEntityName(@NotNull String inEntityName) {
        _entityName = inEntityName;
    }

    private String _entityName;
    private static final PropertyKey ACTION_NOT_ALLOWED = PropertyKey.valueOf("FAILURE__ACTION_NOT_ALLOWED");
}
