package com.talbero.framework.presentation.lovs;

/**
 * How a client shows a list of values.
 */
public enum Style {
    /** The entries' labels, in a drop-down list. */
    STYLE_DEFAULT
}
