package com.talbero.framework.portal;

import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user a request runs for: user id, login scope and broadest allowed scope.
 */
public class UserContext implements Serializable {

    /**
     * @param inUserId               the user id
     * @param inScopeCoordinate      the scope the user logged in to
     * @param inBroadestAllowedScope the broadest scope the user may see, null if unknown
     */
    public UserContext(@NotNull String inUserId, @NotNull ScopeCoordinates inScopeCoordinate, @Nullable ScopeCoordinates inBroadestAllowedScope) {
        _userId = inUserId;
        _scopeCoordinate = inScopeCoordinate;
        _broadestAllowedScope = inBroadestAllowedScope;
    }

    @NotNull
    public String getUserId() {
        return _userId;
    }

    /**
     * @return the login scope
     */
    @NotNull
    public ScopeCoordinates getScopeCoordinate() {
        return _scopeCoordinate;
    }

    /**
     * @return the broadest scope the user may see, null if it cannot be determined
     */
    @Nullable
    public ScopeCoordinates getBroadestAllowedScope() {
        return _broadestAllowedScope;
    }

    private final String _userId;
    private final ScopeCoordinates _scopeCoordinate;
    private final ScopeCoordinates _broadestAllowedScope;
}
