package com.talbero.framework.persistence.scope;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Predicate;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Predicates and queries that limit scoped rows (level field, scope gkey field) to a scope.
 */
public final class ScopedQueryUtils {

    private ScopedQueryUtils() {
    }

    /**
     * @return a predicate matching the rows visible at the coordinates: the global rows and the rows
     * scoped on one of the coordinates' nodes
     */
    @NotNull
    public static Predicate getEntityPredicateForEffectiveScope(@NotNull ScopeCoordinates inCoordinates,
                                                                @NotNull MetafieldId inLevelField, @NotNull MetafieldId inGkeyField) {
        List<Predicate> visible = new ArrayList<>();
        visible.add(PredicateFactory.eq(inLevelField, ScopeCoordinates.GLOBAL_LEVEL));
        for (int level = ScopeCoordinates.GLOBAL_LEVEL.intValue() + 1; level <= inCoordinates.getMostSpecificScopeLevel(); level++) {
            visible.add(PredicateFactory.and(PredicateFactory.eq(inLevelField, (long) level),
                    PredicateFactory.eq(inGkeyField, String.valueOf(inCoordinates.getScopeLevelCoord(level)))));
        }
        return PredicateFactory.or(visible.toArray(new Predicate[0]));
    }

    /**
     * @return a query on the entity's rows in and under the user's broadest allowed scope, plus
     * those above it
     */
    @NotNull
    public static DomainQuery getEntityQueryForBroadestViewableScope(@NotNull UserContext inUserContext, @NotNull String inEntityName,
                                                                     @NotNull MetafieldId inLevelField, @NotNull MetafieldId inGkeyField) {
        DomainQuery dq = QueryUtils.createDomainQuery(inEntityName);
        dq.setScopingEnabled(false);
        ScopeCoordinates broadest = inUserContext.getBroadestAllowedScope();
        EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
        List<Serializable> under = broadest == null ? new ArrayList<>() : scoper.getNodeGkeysInAndUnder(broadest);
        if (under != null) {
            Predicate above = broadest == null ? PredicateFactory.eq(inLevelField, ScopeCoordinates.GLOBAL_LEVEL)
                    : getEntityPredicateForEffectiveScope(broadest, inLevelField, inGkeyField);
            List<String> underKeys = under.stream().map(String::valueOf).collect(Collectors.toList());
            dq.addDqPredicate(PredicateFactory.or(above, PredicateFactory.in(inGkeyField, underKeys)));
        }
        return dq;
    }
}
