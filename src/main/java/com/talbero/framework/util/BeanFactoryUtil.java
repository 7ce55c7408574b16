package com.talbero.framework.util;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Bean factory helpers.
 */
public final class BeanFactoryUtil {

    private BeanFactoryUtil() {
    }

    /**
     * @return the names of all beans of the type, in the factory and its ancestors
     */
    @NotNull
    public static String[] beanNamesIncludingAncestors(@NotNull ListableBeanFactory inFactory, @NotNull Class inType) {
        return BeanFactoryUtils.beanNamesForTypeIncludingAncestors(inFactory, inType);
    }
}
