package com.talbero.framework.presentation.context;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.zk.controller.ZkScriptWrapperController;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One client request as the presentation framework sees it: the user it runs for, and the client
 * (the host program) that shows what the screens ask for. A host binds its implementation to the
 * request's thread with {@link PresentationContextUtils#setRequestContext}.
 */
public abstract class RequestContext {

    /**
     * @param inUserContext the user the request runs for
     */
    protected RequestContext(@NotNull UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /**
     * @return the user the request runs for
     */
    @NotNull
    public UserContext getUserContext() {
        return _userContext;
    }

    /**
     * Opens a view on the client. A view with a controller bean gets its controller from the
     * host, which hands it the source and tells it that the view appeared.
     *
     * @param inViewId         the variform id of the view
     * @param inTitle          the title of the view, may be null
     * @param inDestination    where the view opens
     * @param inSource         the primary keys the view is opened for
     * @param inControllerBean name of the view's controller bean, null if it has none
     */
    public abstract void openView(@NotNull String inViewId, @Nullable String inTitle, @NotNull DestinationEnum inDestination,
                                  @NotNull List inSource, @Nullable String inControllerBean);

    /**
     * Shows a dialog on the client.
     *
     * @param inTitle       key of the title
     * @param inMessage     key of the message
     * @param inMessageType kind of message (information, error...), see OptionDialog
     * @param inButtons     the buttons of the dialog
     * @param inMessages    further messages listed in the dialog (e.g. a request's errors), may be empty
     * @param inOnClose     run when the user closes the dialog, may be null
     */
    public abstract void showDialog(@NotNull PropertyKey inTitle, @NotNull PropertyKey inMessage, @NotNull String inMessageType,
                                    @NotNull ButtonTypes inButtons, @NotNull List<MetafieldUserMessage> inMessages,
                                    @Nullable Runnable inOnClose);

    /**
     * Sends a message from a view's controller to its widget on the client.
     *
     * @param inController the sending controller
     * @param inMessage    the message
     */
    public abstract void sendWidgetMessage(@NotNull ZkScriptWrapperController inController, @NotNull Map<String, String> inMessage);

    private final UserContext _userContext;
}
