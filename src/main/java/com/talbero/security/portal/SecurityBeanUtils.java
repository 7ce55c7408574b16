package com.talbero.security.portal;

import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.security.license.ILicenseManager;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the security beans of the Spring context.
 */
public final class SecurityBeanUtils {

    private SecurityBeanUtils() {
    }

    /**
     * @return the licence manager, the bean "licenseManager"
     */
    @NotNull
    public static ILicenseManager getLicenseManager() {
        return (ILicenseManager) PortalApplicationContext.getBean("licenseManager");
    }
}
