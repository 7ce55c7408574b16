package com.talbero.framework.presentation.ui.event;

/**
 * The value of a form widget changed.
 */
public class CarinaFormValueEvent {
}
