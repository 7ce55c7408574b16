package com.talbero.framework.presentation.ui.message;

import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the messages of a request in an error dialog on the client of the current request.
 */
public final class MessageDialog {

    private MessageDialog() {
    }

    /**
     * Shows an error dialog listing the collector's messages.
     *
     * @param inMessages the messages to list
     * @param inMessage  key of the dialog's message
     * @param inTitle    key of the title
     */
    public static void showMessageDialog(@NotNull MessageCollector inMessages, @NotNull PropertyKey inMessage, @NotNull PropertyKey inTitle) {
        PresentationContextUtils.getRequestContext().showDialog(inTitle, inMessage, OptionDialog.ERROR_MESSAGE, ButtonTypes.OK,
                inMessages.getMessages(), null);
    }
}
