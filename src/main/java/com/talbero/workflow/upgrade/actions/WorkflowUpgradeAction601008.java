/*
 * Upgrade step for build 601008 that removes the index or constraint on the resourceGroupName
 * column of the wf_resourcegroup table. Failures are logged and returned as messages in the
 * collector rather than thrown, so the upgrade run continues.
 */
package com.talbero.workflow.upgrade.actions;

import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.BadSqlGrammarException;

public class WorkflowUpgradeAction601008 extends AbstractUpgradeAction {

   private Integer _buildNumber;
   private static final Logger LOGGER = Logger.getLogger(WorkflowUpgradeAction601008.class);
   private static final String TABLE = "wf_resourcegroup";
   private static final String COLUMN = "resourceGroupName";

   public WorkflowUpgradeAction601008() {
      _buildNumber = new Integer(601008);
   }

   /** {@inheritDoc} */
   public Integer getBuildNumber() {
      return _buildNumber;
   }

  /** {@inheritDoc} */
   public MessageCollector upgradeTask() {
      MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
      // Temporarily turn hibernate logging down so we don't get unnecessary output.
      Level prevLevel = LogUtils.pushLogLevel("org.hibernate", Level.WARN);
      try {
         // MySQL takes the index path; every other database type drops the constraint found by its
         // column name.
         if (_dbHelper.isDatabaseType(DatabaseType.MYSQL)) {
            _dbHelper.dropIndexIfExists(TABLE, new String[] {COLUMN});
         } else {
            _dbHelper.dropConstraintByColumnNames(TABLE, new String[] {COLUMN});
         }
      } catch (BadSqlGrammarException e) {
         LOGGER.warn("Problem dropping constraint for " + TABLE + " table : " + e);
         messageCollector.appendMessage(BizFailure.wrap(e));
      } catch (Exception e) {
         LOGGER.warn("Problem dropping constraint for " + TABLE + " table : " + e);
         messageCollector.appendMessage(BizFailure.wrap(e));
      }

      // Puts back the hibernate level saved before the drop.
      LogUtils.setLogLevel("org.hibernate", prevLevel);
      // This completion line is logged even when a failure message was collected.
      LOGGER.info( " :Workflow Upgrade " + _buildNumber + " completed successfully: " );
      return messageCollector;
   }
}
