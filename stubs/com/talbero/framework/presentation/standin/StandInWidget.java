/*
 * Stand-in for the form widgets of the server's rich and web clients, which are host programs not
 * rebuilt here: a field's value, enabled flag and list-of-values key, with the value listeners
 * told of each change, as a client's widget does when the user or a screen changes its value.
 */
package com.talbero.framework.presentation.standin;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.presentation.lovs.key.LovKey;
import com.talbero.framework.presentation.ui.ICarinaLovWidget;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A form widget of a field; it offers a list of values once it has a key for one.
 */
public class StandInWidget implements ICarinaLovWidget {

    /**
     * @param inField      the field the widget shows
     * @param inFirstValue the value the form opens with
     */
    public StandInWidget(@NotNull MetafieldId inField, @Nullable Object inFirstValue) {
        _field = inField;
        _value = inFirstValue;
    }

    @Override
    public void addFormValueListener(@NotNull AbstractCarinaFormValueListener inListener) {
        _listeners.add(inListener);
    }

    @Nullable
    @Override
    public Object getValue() {
        return _value;
    }

    /**
     * Sets the value; when it differs from the current one, the listeners are told, in the order
     * they were added.
     */
    @Override
    public void setValue(@Nullable Object inValue) {
        Object old = _value;
        _value = inValue;
        if (!Objects.equals(old, inValue)) {
            CarinaFormValueEvent event = new CarinaFormValueEvent();
            for (AbstractCarinaFormValueListener listener : new ArrayList<>(_listeners)) {
                listener.valueChanged(event);
            }
        }
    }

    /**
     * @return whether the user may change the widget
     */
    public boolean isEnabled() {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean inEnabled) {
        _enabled = inEnabled;
    }

    /**
     * @return the key of the list the widget offers, null if none
     */
    @Nullable
    public LovKey getLovKey() {
        return _lovKey;
    }

    @Override
    public void setLovKey(@Nullable LovKey inLovKey) {
        _lovKey = inLovKey;
    }

    /**
     * @return the field the widget shows
     */
    @NotNull
    public MetafieldId getField() {
        return _field;
    }

    private final MetafieldId _field;
    private Object _value;
    private boolean _enabled = true;
    private LovKey _lovKey;
    private final List<AbstractCarinaFormValueListener> _listeners = new ArrayList<>();
}
