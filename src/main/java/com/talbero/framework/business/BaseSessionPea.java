package com.talbero.framework.business;

import com.talbero.framework.persistence.HibernateApi;

/**
 * Base of the business objects that work on the current persistence session.
 */
public abstract class BaseSessionPea {

    protected HibernateApi _hibernateApi = HibernateApi.getInstance();
}
