package com.talbero.framework.util;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The unit of work bound to the current thread: user context, message collector and Hibernate
 * session. Bound by the persistence template.
 */
public class TransactionParms {

    TransactionParms(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Session inSession) {
        _userContext = inUserContext;
        _messageCollector = inMessageCollector;
        _session = inSession;
    }

    /**
     * Binds a unit of work to the current thread.
     *
     * @return the unit of work bound before, to be restored by {@link #restore}
     */
    @Nullable
    public static TransactionParms bind(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Session inSession) {
        TransactionParms previous = BOUND.get();
        BOUND.set(new TransactionParms(inUserContext, inMessageCollector, inSession));
        return previous;
    }

    /**
     * Binds again the unit of work bound before (null unbinds).
     */
    public static void restore(@Nullable TransactionParms inPrevious) {
        if (inPrevious == null) {
            BOUND.remove();
        } else {
            BOUND.set(inPrevious);
        }
    }

    /**
     * @return the unit of work of the current thread, null if none
     */
    @Nullable
    public static TransactionParms getBoundParms() {
        return BOUND.get();
    }

    /**
     * @return the user context of the current thread's unit of work, null if none
     */
    @Nullable
    public static UserContext getBoundUserContext() {
        TransactionParms parms = BOUND.get();
        return parms == null ? null : parms.getUserContext();
    }

    @NotNull
    public UserContext getUserContext() {
        return _userContext;
    }

    @NotNull
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    @NotNull
    public Session getSession() {
        return _session;
    }

    private final UserContext _userContext;
    private final MessageCollector _messageCollector;
    private final Session _session;
    private static final ThreadLocal<TransactionParms> BOUND = new ThreadLocal<>();
}
