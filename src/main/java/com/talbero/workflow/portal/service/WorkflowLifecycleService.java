/*
 * Loads every system-provided workflow resource once at server startup, running the injected
 * loader as the system user and collecting its messages. Loading is skipped, with only a warning,
 * when a JVM property disables it or when the workflow feature is not licensed at any scope. The
 * loader and the abort flag are set by injection before initialize runs. The flag is handed on to
 * the loader, and any error the loader reports ends startup with an initialization failure.
 */
package com.talbero.workflow.portal.service;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.portal.context.server.service.AbstractLifecycleService;
import com.talbero.framework.util.InitializationFailure;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.security.license.ILicenseManager;
import com.talbero.security.portal.SecurityBeanUtils;
import com.talbero.workflow.portal.IResourceSystemLoader;
import com.talbero.workflow.security.WorkflowFeatures;

import org.apache.log4j.Logger;

/**
 * The service to initialize workflow subsystem. This service loads all system provided
 * workflow resources at startup.
 *
 */
public class WorkflowLifecycleService extends AbstractLifecycleService {

    public boolean abortOnInitError() {
        return _abortOnInitError;
    }

    public void initialize(final IServerConfig inConfig) {
        //If disabled for testing, return
        if (Boolean.getBoolean("disableWorkflowResourceCompilation")) {
            // Boolean.getBoolean reads a JVM system property, so only a value of true skips
            // loading; an absent or other value carries on.
            LOGGER.warn("Workflow resource compilation disabled by VM arg [disableWorkflowResourceCompilation=true]");
            return;
        }

        //If no license, return with no error
        ILicenseManager licenseMgr = SecurityBeanUtils.getLicenseManager();
        // A license at any one scope is enough to load resources; without one, startup goes on
        // with no error.
        if (!licenseMgr.isFeatureAvailableAtAnyScope(WorkflowFeatures.WORKFLOW)) {
            LOGGER.warn("Workflow feature not licensed, bypassing workflow resource compilation");
            return;
        }

        // Load all system provided resources
        final UserContext userContext = UserContextUtils.getSystemUserContext();
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The abort flag, false unless injected, is passed straight through to the loader.
        _systemLoader.loadAllSystemProvidedResources(userContext, mc, _abortOnInitError);
        // Errors end startup here whatever the abort flag says; get(0) relies on an error meaning
        // at least one SEVERE message, whose text becomes the failure message.
        if (mc.hasError()) {
            MetafieldUserMessage errMsg = mc.getMessages(MessageLevel.SEVERE).get(0);
            // If we reached here, we're past the point of no return. Abort.
            logStartupMessages(inConfig, userContext, errMsg.toString(), "", mc);
            // The startup messages, including the whole collector, are logged first, then the
            // failure is thrown with no cause.
            throw InitializationFailure.createInitializationFailure(errMsg.toString(), null);
        }
    }

    /**
     * Spring injection method
     *
     * @param inSystemLoader - the system loader.
     */
    public void setSystemLoader(IResourceSystemLoader inSystemLoader) {
        _systemLoader = inSystemLoader;
    }

    public void setAbortOnInitError(boolean inAbortOnInitError) {
        _abortOnInitError = inAbortOnInitError;
    }

    private boolean _abortOnInitError = false;
    private IResourceSystemLoader _systemLoader;
    private static final Logger LOGGER = Logger.getLogger(WorkflowLifecycleService.class);
}
