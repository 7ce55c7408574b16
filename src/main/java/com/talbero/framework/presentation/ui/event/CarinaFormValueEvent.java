package com.talbero.framework.presentation.ui.event;

import com.talbero.framework.presentation.ui.ICarinaWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value of a form widget changed.
 */
public class CarinaFormValueEvent {

    /**
     * @param inWidget   the widget that changed
     * @param inOldValue its value before
     * @param inNewValue its value now
     */
    public CarinaFormValueEvent(@NotNull ICarinaWidget inWidget, @Nullable Object inOldValue, @Nullable Object inNewValue) {
        _widget = inWidget;
        _oldValue = inOldValue;
        _newValue = inNewValue;
    }

    /**
     * @return the widget that changed
     */
    @NotNull
    public ICarinaWidget getWidget() {
        return _widget;
    }

    /**
     * @return the widget's value before the change
     */
    @Nullable
    public Object getOldValue() {
        return _oldValue;
    }

    /**
     * @return the widget's value after the change
     */
    @Nullable
    public Object getNewValue() {
        return _newValue;
    }

    private final ICarinaWidget _widget;
    private final Object _oldValue;
    private final Object _newValue;
}
