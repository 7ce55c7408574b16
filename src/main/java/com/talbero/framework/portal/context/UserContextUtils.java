package com.talbero.framework.portal.context;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;

import org.jetbrains.annotations.NotNull;

/**
 * User contexts of the server itself.
 */
public final class UserContextUtils {

    /**
     * The user id the server works under.
     */
    public static final String SYSTEM_USER_ID = "-system-";

    private UserContextUtils() {
    }

    /**
     * @return the system user, at the global scope
     */
    @NotNull
    public static UserContext getSystemUserContext() {
        return new UserContext(SYSTEM_USER_ID, ScopeCoordinates.global(), ScopeCoordinates.global());
    }
}
