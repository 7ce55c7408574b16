package com.talbero.framework.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown by a start-up step whose failure aborts the start.
 */
public class InitializationFailure extends RuntimeException {

    private InitializationFailure(String inMessage, Throwable inCause) {
        super(inMessage, inCause);
    }

    /**
     * @return a failure with the message and cause
     */
    @NotNull
    public static InitializationFailure createInitializationFailure(@NotNull String inMessage, @Nullable Throwable inCause) {
        return new InitializationFailure(inMessage, inCause);
    }
}
