package com.talbero.framework.presentation.command;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes selected rows through a delete form: the form's submit is the delete command.
 */
public class ShowDeleteFormCommand implements IEntityCommand {

    /**
     * @param inFormId the id of the delete form
     */
    public ShowDeleteFormCommand(@NotNull String inFormId) {
    }

    /**
     * @param inDeleteCommand the command that deletes the confirmed rows
     */
    public void setDeleteCommand(@NotNull DeleteFormDataCommand inDeleteCommand) {
        _deleteCommand = inDeleteCommand;
    }

    /**
     * Runs the delete command on the rows.
     */
    @Override
    public void execute(@NotNull String inEntityName, @NotNull Serializable[] inPrimaryKeys) {
        _deleteCommand.execute(inEntityName, inPrimaryKeys);
    }

    private DeleteFormDataCommand _deleteCommand = new DeleteFormDataCommand();
}
