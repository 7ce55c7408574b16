/*
 * Stand-in for the screens of the server's rich and web clients, which are host programs not
 * rebuilt here: instead of showing dialogs, views and widget messages, it records them in the
 * order the screens asked for them.
 */
package com.talbero.framework.presentation.standin;

import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.zk.controller.ZkScriptWrapperController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the screens of one client session were asked to show.
 */
public class StandInRecorder {

    /**
     * A dialog shown, with the screen's callback for its closing, if any.
     */
    public record Dialog(@NotNull PropertyKey title, @NotNull PropertyKey message, @NotNull String messageType,
                         @NotNull ButtonTypes buttons, @NotNull List<MetafieldUserMessage> messages, @Nullable Runnable onClose) {
    }

    /**
     * A view opened, with the controller the client created for it (null if it has none).
     */
    public record View(@NotNull String viewId, @Nullable String title, @NotNull DestinationEnum destination,
                       @NotNull List<?> source, @Nullable Object controller) {
    }

    /**
     * A message a controller sent to its client widget.
     */
    public record WidgetMessage(@NotNull ZkScriptWrapperController controller, @NotNull Map<String, String> message) {
    }

    void recordDialog(@NotNull Dialog inDialog) {
        _dialogs.add(inDialog);
    }

    void recordView(@NotNull View inView) {
        _views.add(inView);
    }

    void recordWidgetMessage(@NotNull WidgetMessage inMessage) {
        _widgetMessages.add(inMessage);
    }

    /**
     * @return the dialogs shown, oldest first
     */
    @NotNull
    public List<Dialog> getDialogs() {
        return new ArrayList<>(_dialogs);
    }

    /**
     * @return the views opened, oldest first
     */
    @NotNull
    public List<View> getViews() {
        return new ArrayList<>(_views);
    }

    /**
     * @return the messages sent to client widgets, oldest first
     */
    @NotNull
    public List<WidgetMessage> getWidgetMessages() {
        return new ArrayList<>(_widgetMessages);
    }

    private final List<Dialog> _dialogs = new ArrayList<>();
    private final List<View> _views = new ArrayList<>();
    private final List<WidgetMessage> _widgetMessages = new ArrayList<>();
}
