package com.talbero.framework.presentation.command;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A command on selected rows of an entity.
 */
public interface IEntityCommand {

    /**
     * @param inEntityName  the entity of the rows
     * @param inPrimaryKeys the selected rows' primary keys
     */
    void execute(@NotNull String inEntityName, @NotNull Serializable[] inPrimaryKeys);
}
