package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.Ordering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query on one entity: predicates (all must hold), orderings, the fields to show, and whether the
 * framework limits the rows to the bound user's scope (on by default).
 */
public class DomainQuery implements Serializable {

    /**
     * @param inEntityName the mapped entity's name
     */
    public DomainQuery(@NotNull String inEntityName) {
        _entityName = inEntityName;
    }

    @NotNull
    public DomainQuery addDqPredicate(@NotNull Predicate inPredicate) {
        _predicates.add(inPredicate);
        return this;
    }

    @NotNull
    public DomainQuery addDqOrdering(@NotNull Ordering inOrdering) {
        _orderings.add(inOrdering);
        return this;
    }

    @NotNull
    public DomainQuery addDqOrderings(@NotNull Ordering[] inOrderings) {
        _orderings.addAll(Arrays.asList(inOrderings));
        return this;
    }

    @NotNull
    public DomainQuery addDqField(@NotNull MetafieldId inField) {
        _fields.add(inField);
        return this;
    }

    public void setScopingEnabled(boolean inScopingEnabled) {
        _scopingEnabled = inScopingEnabled;
    }

    public boolean isScopingEnabled() {
        return _scopingEnabled;
    }

    public void setRequireTotalCount(boolean inRequireTotalCount) {
        _requireTotalCount = inRequireTotalCount;
    }

    @NotNull
    public String getEntityName() {
        return _entityName;
    }

    @NotNull
    public List<MetafieldId> getFields() {
        return new ArrayList<>(_fields);
    }

    /**
     * Writes the query as HQL on the alias "e".
     *
     * @param inSelect       the select clause, e.g. "select e" or "select count(*)"
     * @param inExtra        a further predicate (the scope filter), may be null
     * @param inPathResolver gives the HQL path of a field for a compared value
     * @param inOutParms     receives the positional parameters
     * @param inOrdered      whether to add the orderings
     * @return the HQL text
     */
    @NotNull
    public String toHql(@NotNull String inSelect, @Nullable Predicate inExtra, @NotNull BiFunction<MetafieldId, Object, String> inPathResolver,
                        @NotNull List<Object> inOutParms, boolean inOrdered) {
        StringBuilder hql = new StringBuilder(inSelect).append(" from ").append(_entityName).append(" e");
        List<Predicate> predicates = new ArrayList<>(_predicates);
        if (inExtra != null) {
            predicates.add(inExtra);
        }
        if (!predicates.isEmpty()) {
            hql.append(" where ").append(predicates.stream().map(p -> p.toHql("e", inPathResolver, inOutParms)).collect(Collectors.joining(" and ")));
        }
        if (inOrdered && !_orderings.isEmpty()) {
            hql.append(" order by ").append(_orderings.stream()
                    .map(o -> "e." + o.getField().getFieldId() + (o.isAscending() ? " asc" : " desc")).collect(Collectors.joining(", ")));
        }
        return hql.toString();
    }

    @Override
    public String toString() {
        return "DomainQuery[" + _entityName + " " + _predicates + "]";
    }

    private final String _entityName;
    private final List<Predicate> _predicates = new ArrayList<>();
    private final List<Ordering> _orderings = new ArrayList<>();
    private final List<MetafieldId> _fields = new ArrayList<>();
    private boolean _scopingEnabled = true;
    private boolean _requireTotalCount;
}
