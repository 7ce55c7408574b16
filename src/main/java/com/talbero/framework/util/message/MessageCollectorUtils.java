package com.talbero.framework.util.message;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers on message collectors.
 */
public final class MessageCollectorUtils {

    private MessageCollectorUtils() {
    }

    /**
     * Copies all messages of the source into the target.
     */
    public static void appendMessages(@NotNull MessageCollector inOutTarget, @NotNull MessageCollector inSource) {
        inSource.getMessages().forEach(inOutTarget::appendMessage);
    }
}
