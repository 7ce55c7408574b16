/*
 * Base for the services that the server start initializes one by one through initialize.
 * Subclasses may report their start through logStartupMessages, which writes one summary line and
 * then one indented line per collected message.
 */
package com.talbero.framework.portal.context.server.service;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service the server initializes at start.
 */
public abstract class AbstractLifecycleService {

    /**
     * Initializes the service.
     */
    public abstract void initialize(IServerConfig inServerConfig);

    /**
     * Logs the outcome of the service's start and the collected messages.
     */
    protected void logStartupMessages(@Nullable IServerConfig inServerConfig, @NotNull UserContext inUserContext, @NotNull String inMessage,
                                      @Nullable String inDetail, @NotNull MessageCollector inMessageCollector) {
        // Names the concrete subclass and user, e.g. a subclass Foo run as the system user with
        // message "started" logs "Foo (-system-): started"; a null detail adds nothing.
        LOGGER.info(getClass().getSimpleName() + " (" + inUserContext.getUserId() + "): " + inMessage + (inDetail == null ? "" : " " + inDetail));
        for (MetafieldUserMessage message : inMessageCollector.getMessages()) {
            LOGGER.info("  " + message);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractLifecycleService.class);
}
