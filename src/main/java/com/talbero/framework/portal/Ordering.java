/*
 * Describes how a query sorts on one field. The constructor is private, so instances come only
 * from asc and desc. Both values are final, so an ordering never changes once made.
 */
package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Sort order of a query on one field.
 */
public class Ordering implements Serializable {

    private Ordering(@NotNull MetafieldId inField, boolean inAscending) {
        _field = inField;
        _ascending = inAscending;
    }

    @NotNull
    public static Ordering asc(@NotNull MetafieldId inField) {
        return new Ordering(inField, true);
    }

    @NotNull
    public static Ordering desc(@NotNull MetafieldId inField) {
        return new Ordering(inField, false);
    }

    @NotNull
    public MetafieldId getField() {
        return _field;
    }

    /**
     * True sorts smaller values first; DomainQuery writes this as asc, and false as desc.
     */
    public boolean isAscending() {
        return _ascending;
    }

    private final MetafieldId _field;
    private final boolean _ascending;
}
