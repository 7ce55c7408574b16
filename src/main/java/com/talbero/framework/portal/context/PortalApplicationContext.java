package com.talbero.framework.portal.context;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The server's Spring application context: the main bean file plus any bean files a caller names.
 */
public final class PortalApplicationContext {

    /**
     * The main bean file, on the classpath.
     */
    public static final String MAIN_CONTEXT = "workflow-context.xml";

    private PortalApplicationContext() {
    }

    /**
     * Loads the context from the main bean file and the extra bean files (classpath paths), closing
     * a context loaded before.
     *
     * @return the loaded context
     */
    @NotNull
    public static synchronized ConfigurableApplicationContext initialize(@NotNull String... inExtraBeanFiles) {
        close();
        String[] locations = new String[inExtraBeanFiles.length + 1];
        locations[0] = MAIN_CONTEXT;
        System.arraycopy(inExtraBeanFiles, 0, locations, 1, inExtraBeanFiles.length);
        LOGGER.info("Loading application context from " + String.join(", ", locations));
        _context = new ClassPathXmlApplicationContext(locations);
        return _context;
    }

    /**
     * Closes the loaded context, if any.
     */
    public static synchronized void close() {
        if (_context != null) {
            _context.close();
            _context = null;
        }
    }

    /**
     * @return the bean of the name; an exception if there is none
     */
    @NotNull
    public static Object getBean(@NotNull String inName) {
        return getContext().getBean(inName);
    }

    @NotNull
    public static ListableBeanFactory getBeanFactory() {
        return getContext();
    }

    @NotNull
    private static ConfigurableApplicationContext getContext() {
        if (_context == null) {
            throw new IllegalStateException("The application context is not loaded");
        }
        return _context;
    }

    private static volatile ConfigurableApplicationContext _context;
    private static final Logger LOGGER = Logger.getLogger(PortalApplicationContext.class);
}
