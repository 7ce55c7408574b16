package com.talbero.framework.presentation.ui;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.presentation.variforms.FormAction;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side of an entity form. The host opening the form sets the entity's key and registers
 * the form's widgets, then calls {@link #initForm()} and {@link #configure()}.
 */
public class FormController {

    /**
     * Prepares the form before it is shown; subclasses may change the action and read-only flag.
     *
     * @return true to show the form
     */
    public boolean initForm() {
        return true;
    }

    /**
     * Wires the form's widgets once they exist; subclasses add their listeners here.
     */
    public void configure() {
    }

    /**
     * @return the key of the entity the form shows, null on a create form
     */
    @Nullable
    public Serializable getEntityGkey() {
        return _entityGkey;
    }

    /**
     * Sets the entity the form shows.
     *
     * @param inEntityGkey the entity's key, null on a create form
     */
    public void setEntityGkey(@Nullable Serializable inEntityGkey) {
        _entityGkey = inEntityGkey;
    }

    /**
     * @return true when the user may not change the form
     */
    public boolean isReadOnly() {
        return _readOnly;
    }

    /**
     * @param inReadOnly true to keep the user from changing the form
     */
    public void setReadOnly(boolean inReadOnly) {
        _readOnly = inReadOnly;
    }

    /**
     * @return what the form does with its entity
     */
    @NotNull
    public FormAction getFormAction() {
        return _formAction;
    }

    /**
     * @param inFormAction what the form does with its entity
     */
    public void setFormAction(@NotNull FormAction inFormAction) {
        _formAction = inFormAction;
    }

    /**
     * @param inField a field
     * @return the form's widget of the field, null if the field is not on the form
     */
    @Nullable
    public ICarinaWidget getFormWidget(@NotNull MetafieldId inField) {
        return _widgets.get(inField);
    }

    /**
     * Registers the widget the client shows for a field.
     */
    public void addFormWidget(@NotNull MetafieldId inField, @NotNull ICarinaWidget inWidget) {
        _widgets.put(inField, inWidget);
    }

    private Serializable _entityGkey;
    private boolean _readOnly;
    private FormAction _formAction = FormAction.CREATE;
    private final Map<MetafieldId, ICarinaWidget> _widgets = new LinkedHashMap<>();
}
