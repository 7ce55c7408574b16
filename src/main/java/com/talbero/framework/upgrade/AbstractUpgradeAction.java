package com.talbero.framework.upgrade;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.message.MessageCollector;

/**
 * One step of a database upgrade, identified by the build number it belongs to.
 */
public abstract class AbstractUpgradeAction {

    /**
     * @return the build number the step upgrades to
     */
    public abstract Integer getBuildNumber();

    /**
     * Runs the step.
     *
     * @return the collected failures, empty on success
     */
    public abstract MessageCollector upgradeTask();

    protected DatabaseHelper _dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");
}
