package com.talbero.framework.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log level helpers.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * Logs the message whatever the logger's level, at DEBUG if enabled, else at INFO.
     */
    public static void forceLogAtDebug(@NotNull Logger inLogger, @NotNull String inMessage) {
        inLogger.log(inLogger.isDebugEnabled() ? Level.DEBUG : Level.INFO, inMessage);
    }

    /**
     * Sets a category's level.
     *
     * @return the level it had before (null = inherited)
     */
    @Nullable
    public static Level pushLogLevel(@NotNull String inCategory, @Nullable Level inLevel) {
        Logger logger = Logger.getLogger(inCategory);
        Level previous = logger.getLevel();
        logger.setLevel(inLevel);
        return previous;
    }

    /**
     * Sets a category's level (null = inherited).
     */
    public static void setLogLevel(@NotNull String inCategory, @Nullable Level inLevel) {
        Logger.getLogger(inCategory).setLevel(inLevel);
    }
}
