package com.talbero.framework.presentation.lovs.key;

import com.talbero.framework.portal.query.DomainQuery;

import org.jetbrains.annotations.NotNull;

/**
 * The key of a list of values given by a query.
 */
public interface IDomainQueryLovKey extends LovKey {

    /**
     * @return the query giving the list's rows
     */
    @NotNull
    DomainQuery getDomainQuery();
}
