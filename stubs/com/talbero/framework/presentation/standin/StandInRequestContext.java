/*
 * Stand-in for the request handling of the server's rich and web clients, which are host programs
 * not rebuilt here. One instance is one logged-in client session: its user, its session-local
 * beans (created from the Spring context on first use) and a recorder of what its screens were
 * asked to show. Bound to a thread, it is the request context of the requests run there. Opening
 * a view with a controller does what the web client does when the view appears: it hands the
 * controller the "source" attribute and calls realized().
 */
package com.talbero.framework.presentation.standin;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.context.IRichUiRequestContext;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.zk.controller.ZkScriptWrapperController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.BeanFactory;

/**
 * A client session's request context: user, session-local beans and the recorder of its screens.
 */
public class StandInRequestContext extends RequestContext implements IRichUiRequestContext {

    /**
     * A session whose beans come from the application context.
     *
     * @param inUserContext the logged-in user
     */
    public StandInRequestContext(@NotNull UserContext inUserContext) {
        this(inUserContext, PortalApplicationContext.getBeanFactory());
    }

    /**
     * @param inUserContext the logged-in user
     * @param inBeans       where the session-local beans come from (a client platform offers only
     *                      the beans it supports)
     */
    public StandInRequestContext(@NotNull UserContext inUserContext, @NotNull BeanFactory inBeans) {
        super(inUserContext);
        _beans = inBeans;
    }

    /**
     * Binds this session to the current thread, as the client does for each request.
     *
     * @return this
     */
    @NotNull
    public StandInRequestContext bind() {
        PresentationContextUtils.setRequestContext(this);
        return this;
    }

    /**
     * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException when the client
     *                                                                          offers no such bean
     */
    @NotNull
    @Override
    public Object getSessionLocalBean(@NotNull String inBeanName) {
        Object bean = _sessionLocalBeans.get(inBeanName);
        if (bean == null) {
            bean = _beans.getBean(inBeanName);
            _sessionLocalBeans.put(inBeanName, bean);
        }
        return bean;
    }

    /**
     * Opens an entity form as the client does: registers its widgets, sets the entity, and
     * configures the form when initForm lets it open.
     *
     * @param inForm    the form's controller
     * @param inGkey    the entity's key, null on a create form
     * @param inWidgets the form's widgets
     * @return the result of initForm
     */
    public boolean openForm(@NotNull FormController inForm, @Nullable Serializable inGkey, @NotNull StandInWidget... inWidgets) {
        for (StandInWidget widget : inWidgets) {
            inForm.addFormWidget(widget.getField(), widget);
        }
        inForm.setEntityGkey(inGkey);
        boolean open = inForm.initForm();
        if (open) {
            inForm.configure();
        }
        return open;
    }

    @Override
    public void openView(@NotNull String inViewId, @Nullable String inTitle, @NotNull DestinationEnum inDestination,
                         @NotNull List inSource, @Nullable String inControllerBean) {
        List<?> source = new ArrayList<Object>(inSource);
        Object controller = inControllerBean == null ? null : getSessionLocalBean(inControllerBean);
        _recorder.recordView(new StandInRecorder.View(inViewId, inTitle, inDestination, source, controller));
        LOGGER.info("View " + inViewId + " opened: " + inTitle);
        if (controller instanceof ZkScriptWrapperController) {
            ZkScriptWrapperController widgetController = (ZkScriptWrapperController) controller;
            widgetController.getExposedAttributes().put("source", source);
            widgetController.realized();
        }
    }

    @Override
    public void showDialog(@NotNull PropertyKey inTitle, @NotNull PropertyKey inMessage, @NotNull String inMessageType,
                           @NotNull ButtonTypes inButtons, @NotNull List<MetafieldUserMessage> inMessages, @Nullable Runnable inOnClose) {
        LOGGER.info("Dialog " + inTitle + ": " + inMessage + " " + inMessages);
        _recorder.recordDialog(new StandInRecorder.Dialog(inTitle, inMessage, inMessageType, inButtons, new ArrayList<>(inMessages), inOnClose));
    }

    @Override
    public void sendWidgetMessage(@NotNull ZkScriptWrapperController inController, @NotNull Map<String, String> inMessage) {
        LOGGER.info("Widget message of " + inController.getClass().getSimpleName() + ": " + inMessage.keySet());
        _recorder.recordWidgetMessage(new StandInRecorder.WidgetMessage(inController, new HashMap<>(inMessage)));
    }

    /**
     * @return what the session's screens were asked to show
     */
    @NotNull
    public StandInRecorder getRecorder() {
        return _recorder;
    }

    private final BeanFactory _beans;
    private final Map<String, Object> _sessionLocalBeans = new HashMap<>();
    private final StandInRecorder _recorder = new StandInRecorder();
    private static final Logger LOGGER = Logger.getLogger(StandInRequestContext.class);
}
