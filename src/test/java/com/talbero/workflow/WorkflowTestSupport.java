package com.talbero.workflow;

import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.AfterClass;

/**
 * Base of the tests that run through the application context: each test class gets the context on
 * a fresh in-memory database, with the test bean files it names.
 */
public abstract class WorkflowTestSupport {

    /**
     * Loads the context on a new in-memory database; call from a @BeforeClass method.
     */
    protected static void startContext(String... inExtraBeanFiles) {
        System.setProperty("workflow.jdbc.url", "jdbc:h2:mem:wf" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000");
        PortalApplicationContext.initialize(inExtraBeanFiles);
    }

    @AfterClass
    public static void closeContext() {
        PortalApplicationContext.close();
    }

    /**
     * Runs the work in a unit of work of the system user; fails on an error in the collector.
     */
    protected static <T> T inTransaction(Supplier<T> inWork) {
        PersistenceTemplate<T> pt = inTransaction(UserContextUtils.getSystemUserContext(), inWork);
        if (pt.hasError()) {
            throw new AssertionError("Unexpected errors: " + pt.getMessageCollector());
        }
        return pt.getResult();
    }

    /**
     * Runs the work in a unit of work of the user.
     */
    protected static <T> PersistenceTemplate<T> inTransaction(UserContext inUserContext, Supplier<T> inWork) {
        return new PersistenceTemplate<T>(inUserContext).invokeRunnable(inWork);
    }

    /**
     * Runs the work in a unit of work of the system user.
     */
    protected static void inTransaction(Runnable inWork) {
        inTransaction(() -> {
            inWork.run();
            return null;
        });
    }

    private static final AtomicInteger DATABASES = new AtomicInteger();
}
