/*
 * Starts the server in one pass. It loads the application context and runs each session-factory
 * post-initializer bean with the bean factory. It then initializes each lifecycle service bean
 * inside its own persistence template under the system user. Last, it closes the context whether
 * or not a step failed.
 */
package com.talbero.framework.portal.context.server;

import com.talbero.framework.persistence.hibernate.AbstractSessionFactoryPostInitializer;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.context.server.service.AbstractLifecycleService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Starts the server: loads the application context, runs the session-factory post-initializers
 * and the lifecycle services, and ends.
 */
public final class ServerStart {

    private ServerStart() {
    }

    public static void main(String[] inArgs) {
        // Called with no extra bean files, so only the main bean file is loaded.
        PortalApplicationContext.initialize();
        try {
            ListableBeanFactory beanFactory = PortalApplicationContext.getBeanFactory();
            for (Map.Entry<String, AbstractSessionFactoryPostInitializer> step : beanFactory.getBeansOfType(AbstractSessionFactoryPostInitializer.class).entrySet()) {
                LOGGER.info("Running session-factory post-initializer " + step.getKey());
                step.getValue().postInitialize(beanFactory);
            }
            // An empty config; every service receives this same instance.
            IServerConfig config = new IServerConfig() { };
            for (Map.Entry<String, AbstractLifecycleService> service : beanFactory.getBeansOfType(AbstractLifecycleService.class).entrySet()) {
                LOGGER.info("Initializing lifecycle service " + service.getKey());
                // A new template per service runs each initialize for the system user at the
                // global scope.
                new PersistenceTemplate<Void>(UserContextUtils.getSystemUserContext()).invokeRunnable(() -> {
                    service.getValue().initialize(config);
                    return null;
                });
                LOGGER.info("Lifecycle service " + service.getKey() + " initialized");
            }
            LOGGER.info("Start complete");
        } finally {
            // Runs even when a step throws, so every path out of main closes the context.
            PortalApplicationContext.close();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ServerStart.class);
}
