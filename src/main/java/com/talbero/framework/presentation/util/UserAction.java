package com.talbero.framework.presentation.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * An action a user can take on a screen; one canonical instance per id, so actions may be
 * compared with ==.
 */
public final class UserAction {

    private UserAction(@NotNull String inId) {
        _id = inId;
    }

    /**
     * @param inId the action id
     * @return the canonical action for the id
     */
    @NotNull
    public static UserAction valueOf(@NotNull String inId) {
        return ACTIONS.computeIfAbsent(inId, UserAction::new);
    }

    /**
     * @return the action id
     */
    @NotNull
    public String getId() {
        return _id;
    }

    private final String _id;
    private static final Map<String, UserAction> ACTIONS = new ConcurrentHashMap<>();
}
