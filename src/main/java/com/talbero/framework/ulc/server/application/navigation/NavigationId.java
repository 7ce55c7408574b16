package com.talbero.framework.ulc.server.application.navigation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a navigation node; one canonical instance per id.
 */
public final class NavigationId {

    private NavigationId() {
    }

    /**
     * @param inId the node id
     * @return the canonical navigation id for the node id
     */
    @NotNull
    public static NavigationId getInstance(@NotNull String inId) {
        return IDS.computeIfAbsent(inId, id -> new NavigationId());
    }

    private static final Map<String, NavigationId> IDS = new ConcurrentHashMap<>();
}
