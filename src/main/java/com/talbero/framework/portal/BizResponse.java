package com.talbero.framework.portal;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.jetbrains.annotations.NotNull;

/**
 * The answer of a business call to the user interface: the messages it collected.
 */
public class BizResponse {

    @NotNull
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    private final MessageCollector _messageCollector = MessageCollectorFactory.createMessageCollector();
}
