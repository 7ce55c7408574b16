package com.talbero.framework.persistence.hibernate;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * A step the start runs once the session factory exists.
 */
public abstract class AbstractSessionFactoryPostInitializer {

    /**
     * Runs the step.
     */
    public abstract void postInitialize(ListableBeanFactory inBeanFactory);
}
