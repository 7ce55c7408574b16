package com.talbero.security.authorization;

/**
 * A privilege a user may be granted.
 */
public interface IPrivilege {
}
