/*
 * Builds the framework's list-of-values keys: a plain key for an id that a LovFactory serves, or a
 * query key with a generated id that carries its DomainQuery. Both kinds share NamedLovKey, so
 * equality and hashing depend on the id alone, never on the filter or the query.
 */
package com.talbero.framework.presentation.lovs.key;

import com.talbero.framework.portal.query.DomainQuery;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates list-of-values keys.
 */
public final class LovKeyFactory {

    private LovKeyFactory() {
    }

    /**
     * @param inId the id of a list that a LovFactory serves
     * @return the key of the list
     */
    @NotNull
    public static LovKey valueOf(@NotNull String inId) {
        // A new key has no filter, so it stands for the whole list.
        return new NamedLovKey(inId, null);
    }

    /**
     * @param inQuery the query giving the list's rows
     * @return a key of its own for the query's list
     */
    @NotNull
    public static IDomainQueryLovKey valueOf(@NotNull DomainQuery inQuery) {
        // The first query on entity "Resource" gets "dq.Resource.1" and the next gets
        // "dq.Resource.2", so two keys for the same query never compare equal.
        return new DomainQueryLovKey("dq." + inQuery.getEntityName() + "." + QUERY_KEYS.incrementAndGet(), inQuery, null);
    }

    private static class NamedLovKey implements LovKey {

        NamedLovKey(String inId, String inFilter) {
            _id = inId;
            _filter = inFilter;
        }

        @NotNull
        @Override
        public String getId() {
            return _id;
        }

        @Nullable
        @Override
        public String getFilter() {
            return _filter;
        }

        @Override
        public boolean equals(Object inOther) {
            // Any LovKey with the same id is equal, whatever its filter; hashCode uses the same id
            // to match.
            return inOther instanceof LovKey && _id.equals(((LovKey) inOther).getId());
        }

        @Override
        public int hashCode() {
            return _id.hashCode();
        }

        private final String _id;
        private final String _filter;
    }

    private static final class DomainQueryLovKey extends NamedLovKey implements IDomainQueryLovKey {

        DomainQueryLovKey(String inId, DomainQuery inQuery, String inFilter) {
            super(inId, inFilter);
            _query = inQuery;
        }

        @NotNull
        @Override
        public DomainQuery getDomainQuery() {
            return _query;
        }

        private final DomainQuery _query;
    }

    /**
     * The counter is shared by all callers and starts at 0, so the first number handed out is 1.
     */
    private static final AtomicLong QUERY_KEYS = new AtomicLong();
}
