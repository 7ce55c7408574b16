package com.talbero.framework.presentation.context;

import org.jetbrains.annotations.NotNull;

/**
 * A request context of a client that keeps beans for the user's session (the rich and web
 * clients).
 */
public interface IRichUiRequestContext {

    /**
     * @param inBeanName the bean's name
     * @return the session's instance of the bean, created on first use
     * @throws RuntimeException when no such bean exists on this client
     */
    @NotNull
    Object getSessionLocalBean(@NotNull String inBeanName);
}
