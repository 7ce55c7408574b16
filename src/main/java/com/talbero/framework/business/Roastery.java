package com.talbero.framework.business;

import com.talbero.framework.portal.context.PortalApplicationContext;

import org.jetbrains.annotations.NotNull;

/**
 * Bean look-up for business code.
 */
public final class Roastery {

    private Roastery() {
    }

    /**
     * @return the bean of the name; an exception if there is none
     */
    @NotNull
    public static Object getBean(@NotNull String inName) {
        return PortalApplicationContext.getBean(inName);
    }
}
