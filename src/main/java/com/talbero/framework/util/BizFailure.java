package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An unchecked business failure: a message key with parameters, or a plain text.
 */
public class BizFailure extends RuntimeException {

    protected BizFailure(@Nullable PropertyKey inKey, @Nullable String inMessage, @Nullable Throwable inCause, @Nullable Object[] inParms) {
        super(inMessage, inCause);
        _key = inKey;
        _parms = inParms == null ? new Object[0] : inParms;
    }

    /**
     * @param inMessage the failure text
     * @return a failure without message key
     */
    @NotNull
    public static BizFailure create(@NotNull String inMessage) {
        return new BizFailure(null, inMessage, null, null);
    }

    /**
     * @param inKey   message key
     * @param inCause cause, may be null
     * @param inParms message parameters
     * @return a failure for the key
     */
    @NotNull
    public static BizFailure create(@NotNull PropertyKey inKey, @Nullable Throwable inCause, Object... inParms) {
        return new BizFailure(inKey, null, inCause, inParms);
    }

    /**
     * @param inThrowable any exception
     * @return the exception itself if it is a BizFailure, else a failure carrying it
     */
    @NotNull
    public static BizFailure wrap(@NotNull Throwable inThrowable) {
        return inThrowable instanceof BizFailure ? (BizFailure) inThrowable
                : new BizFailure(null, String.valueOf(inThrowable), inThrowable, null);
    }

    /**
     * @param inMessage text describing the programming error
     * @return a failure for a programming error
     */
    @NotNull
    public static BizFailure createProgrammingFailure(@NotNull String inMessage) {
        return new BizFailure(null, "Programming error: " + inMessage, null, null);
    }

    @Nullable
    public PropertyKey getMessageKey() {
        return _key;
    }

    /**
     * @return the message this failure puts into a message collector
     */
    @NotNull
    public MetafieldUserMessage toUserMessage() {
        return new MetafieldUserMessage(MessageLevel.SEVERE, _key, super.getMessage(), _parms, null);
    }

    @Override
    public String getMessage() {
        if (_key == null) {
            return super.getMessage();
        }
        return _key.getKey() + (_parms.length > 0 ? " " + Arrays.deepToString(_parms) : "");
    }

    private final PropertyKey _key;
    private final Object[] _parms;
}
