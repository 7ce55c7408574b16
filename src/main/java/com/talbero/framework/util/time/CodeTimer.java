package com.talbero.framework.util.time;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Logs the time spent between reports.
 */
public class CodeTimer {

    /**
     * Starts timing.
     *
     * @param inLogger logger to report to
     * @param inLevel  level of the reports
     */
    public CodeTimer(@NotNull Logger inLogger, @NotNull Level inLevel) {
        _logger = inLogger;
        _level = inLevel;
        _last = System.nanoTime();
    }

    /**
     * Logs the milliseconds since the last report (or the start), with the text.
     */
    public void reportInterval(@NotNull String inText) {
        long now = System.nanoTime();
        if (_logger.isEnabledFor(_level)) {
            _logger.log(_level, inText + " took " + (now - _last) / 1000000 + " ms");
        }
        _last = now;
    }

    private final Logger _logger;
    private final Level _level;
    private long _last;
}
