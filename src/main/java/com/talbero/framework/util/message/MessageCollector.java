package com.talbero.framework.util.message;

import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the messages of one request; it has an error once a SEVERE message is in it.
 */
public class MessageCollector {

    /**
     * Adds the message of a failure, or the messages of the violations it carries.
     */
    public void appendMessage(@NotNull BizFailure inFailure) {
        if (inFailure.getCause() instanceof BizViolation) {
            appendMessage((BizViolation) inFailure.getCause());
        } else {
            _messages.add(inFailure.toUserMessage());
        }
    }

    /**
     * Adds the messages of a chain of violations.
     */
    public void appendMessage(@NotNull BizViolation inViolation) {
        _messages.addAll(inViolation.toUserMessages());
    }

    /**
     * Adds a message.
     */
    public void appendMessage(@NotNull MessageLevel inLevel, @Nullable PropertyKey inKey, @Nullable String inDefaultMessage, @Nullable Object[] inParms) {
        _messages.add(new MetafieldUserMessage(inLevel, inKey, inDefaultMessage, inParms, null));
    }

    /**
     * Adds a message.
     */
    public void appendMessage(@NotNull MetafieldUserMessage inMessage) {
        _messages.add(inMessage);
    }

    /**
     * Adds the messages of an exception: a failure's, a violation chain's, or else its text. A
     * failure's causes that are failures add theirs after it, so a failure that wraps another keeps
     * the reason it names (e.g. "cannot send event" caused by "unsupported event"). An exception
     * registered before adds nothing again.
     */
    public void registerExceptions(@NotNull Throwable inThrowable) {
        if (!_registered.add(inThrowable)) {
            return;
        }
        if (inThrowable instanceof BizFailure) {
            appendMessage((BizFailure) inThrowable);
            for (Throwable cause = inThrowable.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof BizFailure) {
                    appendMessage((BizFailure) cause);
                }
            }
        } else if (inThrowable instanceof BizViolation) {
            appendMessage((BizViolation) inThrowable);
        } else {
            appendMessage(MessageLevel.SEVERE, null, String.valueOf(inThrowable), null);
        }
    }

    /**
     * @return true if a SEVERE message was collected
     */
    public boolean hasError() {
        return containsMessageLevel(MessageLevel.SEVERE);
    }

    /**
     * @return true if a message of the level was collected
     */
    public boolean containsMessageLevel(@NotNull MessageLevel inLevel) {
        return _messages.stream().anyMatch(m -> m.getSeverity() == inLevel);
    }

    /**
     * @return true if a message of the key was collected
     */
    public boolean containsMessage(@NotNull PropertyKey inKey) {
        return _messages.stream().anyMatch(m -> inKey.equals(m.getMessageKey()));
    }

    /**
     * @return the messages of the level, in the order collected
     */
    @NotNull
    public List<MetafieldUserMessage> getMessages(@NotNull MessageLevel inLevel) {
        return _messages.stream().filter(m -> m.getSeverity() == inLevel).collect(Collectors.toList());
    }

    /**
     * @return all messages, in the order collected
     */
    @NotNull
    public List<MetafieldUserMessage> getMessages() {
        return new ArrayList<>(_messages);
    }

    @Override
    public String toString() {
        return _messages.toString();
    }

    private final List<MetafieldUserMessage> _messages = new ArrayList<>();
    private final Set<Throwable> _registered = Collections.newSetFromMap(new IdentityHashMap<>());
}
