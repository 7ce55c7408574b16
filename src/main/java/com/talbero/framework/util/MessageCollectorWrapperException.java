package com.talbero.framework.util;

import com.talbero.framework.util.message.MessageCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Carries a collector's errors up to the user interface.
 */
public class MessageCollectorWrapperException extends RuntimeException {

    /**
     * @param inCollector the collector holding the errors
     */
    public MessageCollectorWrapperException(@NotNull MessageCollector inCollector) {
        super(inCollector.toString());
        _collector = inCollector;
    }

    @NotNull
    public MessageCollector getMessageCollector() {
        return _collector;
    }

    private final MessageCollector _collector;
}
