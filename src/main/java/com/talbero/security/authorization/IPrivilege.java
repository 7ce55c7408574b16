package com.talbero.security.authorization;

import org.jetbrains.annotations.NotNull;

/**
 * A privilege a user may be granted.
 */
public interface IPrivilege {

    /**
     * @return the privilege id
     */
    @NotNull
    String getPrivilegeId();
}
