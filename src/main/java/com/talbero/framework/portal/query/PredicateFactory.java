package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates query predicates.
 */
public final class PredicateFactory {

    private PredicateFactory() {
    }

    /**
     * @return field equals value; a null value matches a null field
     */
    @NotNull
    public static Predicate eq(@NotNull MetafieldId inField, @Nullable Object inValue) {
        return new Predicate("=", inField, inValue, null);
    }

    /**
     * @return field greater than value
     */
    @NotNull
    public static Predicate gt(@NotNull MetafieldId inField, @NotNull Object inValue) {
        return new Predicate(">", inField, inValue, null);
    }

    /**
     * @return field is one of the values
     */
    @NotNull
    public static Predicate in(@NotNull MetafieldId inField, @NotNull Collection<?> inValues) {
        return new Predicate("in", inField, new ArrayList<Object>(inValues), null);
    }

    /**
     * @return all of the predicates hold
     */
    @NotNull
    public static Predicate and(@NotNull Predicate... inPredicates) {
        return Predicate.junction("AND", inPredicates);
    }

    /**
     * @return one of the predicates holds
     */
    @NotNull
    public static Predicate or(@NotNull Predicate... inPredicates) {
        return Predicate.junction("OR", inPredicates);
    }
}
