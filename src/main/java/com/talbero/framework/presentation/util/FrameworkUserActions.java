package com.talbero.framework.presentation.util;

/**
 * The framework's standard user actions.
 */
public final class FrameworkUserActions {

    private FrameworkUserActions() {
    }

    /** Create an entity. */
    public static final UserAction CREATE = UserAction.valueOf("CREATE");
    /** Update an entity. */
    public static final UserAction UPDATE = UserAction.valueOf("UPDATE");
    /** Delete an entity. */
    public static final UserAction DELETE = UserAction.valueOf("DELETE");
}
