package com.talbero.workflow.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the system-provided resources (the IResources beans) into the database.
 */
public interface IResourceSystemLoader {

    /**
     * Loads all system-provided resources; errors go to the collector.
     *
     * @param inUserContext the user context to load with
     * @param inMessageCollector receives the errors
     */
    void loadAllSystemProvidedResources(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector);

    /**
     * Loads all system-provided resources.
     *
     * @param inUserContext the user context to load with
     * @param inMessageCollector receives the errors
     * @param inAbortOnError whether the first failure is rethrown instead of collected
     */
    void loadAllSystemProvidedResources(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, boolean inAbortOnError);
}
