package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A condition of a domain query: a comparison of a field with a value, or a conjunction or
 * disjunction of conditions. Made by {@link PredicateFactory}.
 */
public class Predicate implements Serializable {

    Predicate(@NotNull String inOperator, @Nullable MetafieldId inField, @Nullable Object inValue, @Nullable List<Predicate> inParts) {
        _operator = inOperator;
        _field = inField;
        _value = inValue;
        _parts = inParts;
    }

    /**
     * Writes the condition as HQL on the alias, adding its values to the parameters.
     *
     * @param inAlias        alias of the queried entity
     * @param inPathResolver gives the HQL path of a field for a value (a reference field compared with
     *                       a key compares the referenced row's key)
     * @param inOutParms     positional parameters of the query
     * @return the HQL condition
     */
    @NotNull
    public String toHql(@NotNull String inAlias, @NotNull BiFunction<MetafieldId, Object, String> inPathResolver, @NotNull List<Object> inOutParms) {
        if (_parts != null) {
            return _parts.stream().map(p -> p.toHql(inAlias, inPathResolver, inOutParms))
                    .collect(Collectors.joining(" " + _operator.toLowerCase() + " ", "(", ")"));
        }
        Object sample = _value instanceof Collection && !((Collection<?>) _value).isEmpty() ? ((Collection<?>) _value).iterator().next() : _value;
        String path = inAlias + "." + inPathResolver.apply(_field, sample);
        if (_value == null) {
            return path + ("=".equals(_operator) ? " is null" : " is not null");
        }
        if ("in".equals(_operator)) {
            Collection<?> values = (Collection<?>) _value;
            if (values.isEmpty()) {
                return "1=0";
            }
            inOutParms.addAll(values);
            return path + " in (" + values.stream().map(v -> "?").collect(Collectors.joining(",")) + ")";
        }
        inOutParms.add(_value);
        return path + " " + _operator + " ?";
    }

    static Predicate junction(String inOperator, Predicate... inParts) {
        return new Predicate(inOperator, null, null, Arrays.asList(inParts));
    }

    @Override
    public String toString() {
        return _parts != null ? _operator + _parts : _field + " " + _operator + " " + _value;
    }

    private final String _operator;
    private final MetafieldId _field;
    private final Object _value;
    private final List<Predicate> _parts;
}
