package com.talbero.framework.presentation.context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the request context bound to the current thread.
 */
public final class PresentationContextUtils {

    private PresentationContextUtils() {
    }

    /**
     * @return the request context of the current thread
     * @throws IllegalStateException when no request is being handled on this thread
     */
    @NotNull
    public static RequestContext getRequestContext() {
        RequestContext context = BOUND.get();
        if (context == null) {
            throw new IllegalStateException("No request context is bound to this thread");
        }
        return context;
    }

    /**
     * Binds a request context to the current thread; the host does this when it handles a
     * request.
     *
     * @param inRequestContext the context; null unbinds
     */
    public static void setRequestContext(@Nullable RequestContext inRequestContext) {
        if (inRequestContext == null) {
            BOUND.remove();
        } else {
            BOUND.set(inRequestContext);
        }
    }

    private static final ThreadLocal<RequestContext> BOUND = new ThreadLocal<>();
}
