/*
 * Runs the server start twice against one named H2 in-memory database. A log4j appender on
 * WorkflowIndexPostInitializer captures its messages, which must show that the first start created
 * the index and the second found it. The appender and the earlier workflow.jdbc.url are restored
 * in finally, so later tests keep their own database settings.
 */
package com.talbero.workflow.business;

import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.portal.context.server.ServerStart;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.Assert.*;

/**
 * The start checks jBPM's EventTypes table and adds its IDX_EVENTTYPES index once.
 */
public class WorkflowIndexPostInitializerTest {

    @Test
    public void theFirstStartAddsTheIndexAndTheNextFindsIt() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so both starts
        // and the DatabaseHelper see the same tables. The fixed name is unlike the numbered wfN
        // names of WorkflowTestSupport.
        String url = "jdbc:h2:mem:wfStartIndex;DB_CLOSE_DELAY=-1";
        DatabaseHelper database = new DatabaseHelper(new DriverManagerDataSource(url, "sa", ""));
        List<String> logged = new ArrayList<>();
        // Keeps only each event's rendered message; it needs no layout and has nothing to release
        // on close.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent inEvent) {
                logged.add(inEvent.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger logger = Logger.getLogger(WorkflowIndexPostInitializer.class);
        // Saved so the finally block can restore it, or clear it when it was unset.
        String previousUrl = System.getProperty("workflow.jdbc.url");
        System.setProperty("workflow.jdbc.url", url);
        logger.addAppender(appender);
        try {
            // Precondition: the jBPM table does not exist before the first start, so the index is
            // added on this run.
            assertFalse(database.tableExists("EventTypes"));

            ServerStart.main(new String[0]);

            assertTrue(database.indexExists("EventTypes", "IDX_EVENTTYPES"));
            assertTrue(logged.toString(), logged.contains("Was the index added on jbpm EventTypes table ? true"));

            // Cleared so the next assertion sees only the second start's messages.
            logged.clear();
            ServerStart.main(new String[0]);

            assertTrue(logged.toString(), logged.contains("Index on jbpm EventTypes table already exists"));
        } finally {
            logger.removeAppender(appender);
            if (previousUrl == null) {
                System.clearProperty("workflow.jdbc.url");
            } else {
                System.setProperty("workflow.jdbc.url", previousUrl);
            }
        }
    }
}
