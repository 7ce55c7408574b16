package com.talbero.framework.presentation.variforms;

/**
 * What a form does with its entity.
 */
public enum FormAction {
    /** Shows an existing entity without changes. */
    VIEW,
    /** Changes an existing entity. */
    UPDATE,
    /** Creates a new entity. */
    CREATE
}
