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
        return PRIVILEGES.computeIfAbsent(inPrivilegeId, Privilege::new);
    }

    /**
     * A privilege identified by its id.
     */
    private static final class Privilege implements IPrivilege {

        private Privilege(@NotNull String inPrivilegeId) {
            _privilegeId = inPrivilegeId;
        }

        @NotNull
        @Override
        public String getPrivilegeId() {
            return _privilegeId;
        }

        @Override
        public String toString() {
            return _privilegeId;
        }

        private final String _privilegeId;
    }

    private static final Map<String, IPrivilege> PRIVILEGES = new ConcurrentHashMap<>();
}
