package com.talbero.framework.util.message;

import org.jetbrains.annotations.NotNull;

/**
 * Creates message collectors.
 */
public final class MessageCollectorFactory {

    private MessageCollectorFactory() {
    }

    /**
     * @return a new, empty collector
     */
    @NotNull
    public static MessageCollector createMessageCollector() {
        return new MessageCollector();
    }
}
