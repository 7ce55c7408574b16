package com.talbero.framework.presentation.ui.message;

/**
 * The set of buttons a dialog offers.
 */
public enum ButtonTypes {
    /** One OK button. */
    OK
}
