/*
 * Runs after the session factory is initialized to make sure the jBPM EventTypes table exists and
 * has the IDX_EVENTTYPES index on InstanceId.
 */
package com.talbero.workflow.business;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.IIndexManager;
import com.talbero.framework.persistence.hibernate.AbstractSessionFactoryPostInitializer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Checks that the jbpm EventTypes table exists, and that it has the IDX_EVENTTYPES index on InstanceId.
 *
 */
public class WorkflowIndexPostInitializer extends AbstractSessionFactoryPostInitializer {
    private static final Logger LOGGER = Logger.getLogger(WorkflowIndexPostInitializer.class);


    @Override
    public void postInitialize(ListableBeanFactory inBeanFactory) {
        DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");
        String tableName ="EventTypes";
        boolean tableExists = dbHelper.tableExists(tableName);
        LOGGER.info("Does the jbpm EventTypes table exist ? " + tableExists);
        // The table check decides only whether the workflow manager bean is fetched, for its side
        // effect.
        if (!tableExists) {
            //Obtaining the workflow manager bean initializes jbpm, which may create the table
            Roastery.getBean("workflowManager");
            // Checked again only for logging; the index step below runs whether or not the table
            // now exists.
            boolean tableCreated = dbHelper.tableExists(tableName);
            LOGGER.info("jbpm EventTypes table created ? " + tableCreated);
        }
        String indexName = "IDX_EVENTTYPES";
        boolean indexExists = dbHelper.indexExists(tableName, indexName);
        // The index is added only when the helper reports it missing. The result of addIndex is
        // logged and nothing is raised when it is false.
        if (!indexExists) {
            IIndexManager indexManager = (IIndexManager) Roastery.getBean("indexManager");
            String colName = "InstanceId";
            boolean indexAdded = indexManager.addIndex(tableName, indexName, new String[]{colName});
            LOGGER.info("Was the index added on jbpm EventTypes table ? " + indexAdded);
        } else {
            LOGGER.info("Index on jbpm EventTypes table already exists");
        }
    }

}
