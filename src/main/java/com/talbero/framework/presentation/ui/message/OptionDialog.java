package com.talbero.framework.presentation.ui.message;

import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows simple message dialogs on the client of the current request.
 */
public final class OptionDialog {

    /** Message type of an information dialog. */
    public static final String INFORMATION_MESSAGE = "informationMessage";
    /** Message type of an error dialog. */
    public static final String ERROR_MESSAGE = "errorMessage";

    private OptionDialog() {
    }

    /**
     * Shows an information dialog with an OK button.
     *
     * @param inMessage key of the message
     * @param inTitle   key of the title
     */
    public static void showInformation(@NotNull PropertyKey inMessage, @NotNull PropertyKey inTitle) {
        showMessage(inMessage, inTitle, INFORMATION_MESSAGE, ButtonTypes.OK, null);
    }

    /**
     * Shows a message dialog.
     *
     * @param inMessage     key of the message
     * @param inTitle       key of the title
     * @param inMessageType kind of message, e.g. {@link #ERROR_MESSAGE}
     * @param inButtons     the buttons
     * @param inOnClose     run when the user closes the dialog, may be null
     */
    public static void showMessage(@NotNull PropertyKey inMessage, @NotNull PropertyKey inTitle, @NotNull String inMessageType,
                                   @NotNull ButtonTypes inButtons, @Nullable Runnable inOnClose) {
        PresentationContextUtils.getRequestContext().showDialog(inTitle, inMessage, inMessageType, inButtons,
                Collections.emptyList(), inOnClose);
    }
}
