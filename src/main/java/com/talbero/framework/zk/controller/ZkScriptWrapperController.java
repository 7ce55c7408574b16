package com.talbero.framework.zk.controller;

import com.talbero.framework.presentation.context.PresentationContextUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Server side of a scripted widget of the web client. The client exposes the view's attributes
 * (e.g. "source", the selected keys) to the controller, tells it when the view appeared, and
 * passes the widget's messages in both directions.
 */
public abstract class ZkScriptWrapperController {

    /**
     * Handles a message the client widget sent.
     *
     * @param inMessage the message
     */
    public abstract void receiveWidgetMessage(@NotNull Map<String, Object> inMessage);

    /**
     * Called by the client when the view appeared and its attributes are set.
     */
    public void realized() {
    }

    /**
     * @return the attributes the client exposes to the controller; the client fills it
     */
    @NotNull
    public Map<String, Object> getExposedAttributes() {
        return _exposedAttributes;
    }

    /**
     * Sends a message to the client widget of the current request.
     *
     * @param inMessage the message
     */
    public void sendWidgetMessage(@NotNull Map<String, String> inMessage) {
        PresentationContextUtils.getRequestContext().sendWidgetMessage(this, new HashMap<>(inMessage));
    }

    private final Map<String, Object> _exposedAttributes = new HashMap<>();
}
