package com.talbero.framework.persistence;

/**
 * Database products the server runs on.
 */
public enum DatabaseType {
    H2, MYSQL
}
