package com.talbero.framework.presentation.command;

/**
 * Where a view opens on the client.
 */
public enum DestinationEnum {
    /** In a new tab of the main window. */
    TAB
}
