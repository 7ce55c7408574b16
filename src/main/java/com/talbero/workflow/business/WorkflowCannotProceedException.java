/*
 * An unchecked jBPM workflow exception that carries a property key and optional parameters instead
 * of message text. It records no stack trace, and its message shows the key with only the first
 * parameter.
 */
package com.talbero.workflow.business;

import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;
import java.text.MessageFormat;

import org.jbpm.workflow.instance.WorkflowRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple RuntimeException wrapper
 *
 */
public class WorkflowCannotProceedException extends WorkflowRuntimeException {
    private final PropertyKey _messageKey;
    private final Serializable[] _parms;

    public WorkflowCannotProceedException(@NotNull PropertyKey inMessageKey, @Nullable Serializable[] inParms) {
        // No message or cause is passed up, and the captured stack trace is replaced with an empty
        // one.
        super(null);
        setStackTrace(new StackTraceElement[0]);
        _messageKey = inMessageKey;
        _parms = inParms;
    }

    @NotNull
    public PropertyKey getMessageKey() {
        return _messageKey;
    }

    @Nullable
    public Serializable[] getParms() {
        return _parms;
    }

    @Override
    public String getMessage() {
        // Gives 0 when there are no parameters, so key k gives "[k:0]".
        return MessageFormat.format("[{0}:{1}]", _messageKey.getKey(), _parms != null && _parms.length > 0 ? _parms[0] : 0);
    }

}
