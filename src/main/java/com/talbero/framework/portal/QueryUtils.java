package com.talbero.framework.portal;

import com.talbero.framework.portal.query.DomainQuery;

import org.jetbrains.annotations.NotNull;

/**
 * Creates domain queries.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * @param inEntityName the mapped entity's name, e.g. "ResourceGroup"
     * @return a query on all rows of the entity
     */
    @NotNull
    public static DomainQuery createDomainQuery(@NotNull String inEntityName) {
        return new DomainQuery(inEntityName);
    }
}
