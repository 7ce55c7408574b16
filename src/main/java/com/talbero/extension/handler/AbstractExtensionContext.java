package com.talbero.extension.handler;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;

/**
 * What one invocation of a code extension needs; at least the user it runs for.
 */
public abstract class AbstractExtensionContext {

    /**
     * @param inUserContext the user the extension runs for
     */
    protected AbstractExtensionContext(@NotNull UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /**
     * @return the user the extension runs for
     */
    @NotNull
    public UserContext getUserContext() {
        return _userContext;
    }

    /**
     * @return a short description of the invocation, for logs and messages
     */
    public abstract String getBriefDescription();

    private final UserContext _userContext;
}
