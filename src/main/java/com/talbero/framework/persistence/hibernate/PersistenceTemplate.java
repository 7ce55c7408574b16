package com.talbero.framework.persistence.hibernate;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs work in its own Hibernate session and transaction, bound to the thread with the user
 * context and a message collector. Commits, or rolls back when the work throws or leaves an error
 * in the collector; a BizFailure goes into the collector, other exceptions are thrown on.
 */
public class PersistenceTemplate<T> {

    /**
     * @param inUserContext the user the work runs for
     */
    public PersistenceTemplate(@NotNull UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /**
     * Runs the work in a transaction.
     *
     * @param inWork the work; its result is kept
     * @return this template, holding the result and the messages
     */
    @NotNull
    public PersistenceTemplate<T> invokeRunnable(@NotNull Supplier<T> inWork) {
        Session session = HibernateApi.getInstance().getSessionFactory().openSession();
        TransactionParms previous = TransactionParms.bind(_userContext, _messageCollector, session);
        Transaction tx = session.beginTransaction();
        boolean committed = false;
        try {
            _result = inWork.get();
            if (!_messageCollector.hasError()) {
                session.flush();
                tx.commit();
                committed = true;
            }
        } catch (BizFailure bf) {
            LOGGER.debug("Persistence template work failed: " + bf.getMessage());
            _messageCollector.registerExceptions(bf);
        } finally {
            try {
                if (!committed && tx.isActive()) {
                    tx.rollback();
                }
            } finally {
                TransactionParms.restore(previous);
                session.close();
            }
        }
        return this;
    }

    public boolean hasError() {
        return _messageCollector.hasError();
    }

    @NotNull
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    @Nullable
    public T getResult() {
        return _result;
    }

    private final UserContext _userContext;
    private final MessageCollector _messageCollector = MessageCollectorFactory.createMessageCollector();
    private T _result;
    private static final Logger LOGGER = Logger.getLogger(PersistenceTemplate.class);
}
