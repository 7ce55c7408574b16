package com.talbero.framework.util;

/**
 * A boolean that may also be unknown.
 */
public enum FuzzyBoolean {
    TRUE, FALSE, UNKNOWN
}
