package com.talbero.extension.portal;

import com.talbero.framework.portal.context.PortalApplicationContext;

import org.jetbrains.annotations.NotNull;

/**
 * Look-up of the extension framework's beans.
 */
public final class ExtensionBeanUtils {

    /** Bean name of the extension administration facade. */
    public static final String EXTENSION_ADMIN_BIZ_FACADE = "extensionAdminBizFacade";

    private ExtensionBeanUtils() {
    }

    /**
     * @return the extension administration facade
     */
    @NotNull
    public static IExtensionAdminBizFacade getExtensionAdminBizFacade() {
        return (IExtensionAdminBizFacade) PortalApplicationContext.getBean(EXTENSION_ADMIN_BIZ_FACADE);
    }
}
