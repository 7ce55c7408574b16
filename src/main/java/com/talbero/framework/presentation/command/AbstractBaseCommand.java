package com.talbero.framework.presentation.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user command of a screen; its source is the primary keys of the rows it was started on.
 */
public abstract class AbstractBaseCommand {

    /**
     * Runs the command.
     *
     * @param inArguments the screen's arguments, may be null
     * @return the command's result, may be null
     */
    public abstract Object execute(@Nullable Map<String, Object> inArguments);

    /**
     * @return the primary keys the command was started on, never null
     */
    @NotNull
    public List getSource() {
        return _source;
    }

    /**
     * @param inSource the primary keys the command is started on; null for none
     */
    public void setSource(@Nullable List inSource) {
        _source = inSource == null ? new ArrayList() : inSource;
    }

    /**
     * @return the source as an array
     */
    @NotNull
    public Serializable[] getSourceAsArray() {
        Serializable[] keys = new Serializable[_source.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (Serializable) _source.get(i);
        }
        return keys;
    }

    private List _source = new ArrayList();
}
