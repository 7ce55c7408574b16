package com.talbero.security.authorization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Creates privileges; one canonical instance per id.
 */
public final class PrivilegeFactory {

    private PrivilegeFactory() {
    }

    /**
     * @param inPrivilegeId the privilege id
     * @return the canonical privilege for the id
     */
    @NotNull
    public static IPrivilege valueOf(@NotNull String inPrivilegeId) {
        return PRIVILEGES.computeIfAbsent(inPrivilegeId, id -> new Privilege());
    }

    /**
     * A privilege; its id is the key it is kept under.
     */
    private static final class Privilege implements IPrivilege {
    }

    private static final Map<String, IPrivilege> PRIVILEGES = new ConcurrentHashMap<>();
}
