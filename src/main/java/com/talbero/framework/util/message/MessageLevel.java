package com.talbero.framework.util.message;

/**
 * Severity of a collected message; SEVERE messages are errors.
 */
public enum MessageLevel {
    WARNING, SEVERE
}
