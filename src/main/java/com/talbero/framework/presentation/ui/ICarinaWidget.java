package com.talbero.framework.presentation.ui;

import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field widget on a form, provided by the client.
 */
public interface ICarinaWidget {

    /**
     * @param inListener told when the widget's value changes
     */
    void addFormValueListener(@NotNull AbstractCarinaFormValueListener inListener);

    /**
     * @return the widget's value
     */
    @Nullable
    Object getValue();

    /**
     * Sets the widget's value; the value listeners are told when it changes.
     */
    void setValue(@Nullable Object inValue);

    /**
     * Lets the user change the widget, or not.
     */
    void setEnabled(boolean inEnabled);
}
