/*
 * Builds the domain queries of the code extension administration screens. One query finds the
 * extensions of a type visible at a trigger's scope; the other finds the scope nodes of a level
 * under the user's login scope. Both public methods pass their query-building lambda to
 * runQuietly. That method runs it in the unit of work bound to the thread, or in a new
 * PersistenceTemplate when none is bound. Either way, a failure ends up in the caller's message
 * collector and the method returns null instead of throwing a BizFailure.
 */
package com.talbero.extension.portal;

import com.talbero.framework.ExtensionField;
import com.talbero.framework.configuration.IScopeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.scope.EntityScoper;
import com.talbero.framework.persistence.scope.ScopedQueryUtils;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the queries of the code extension administration screens. The scope nodes are read in
 * the unit of work bound to the thread, or in one of its own when none is bound.
 */
public class ExtensionAdminBizFacadeImpl implements IExtensionAdminBizFacade {

    /**
     * @param inEntityScoper the scoper that knows the scope levels and nodes
     */
    public ExtensionAdminBizFacadeImpl(@NotNull EntityScoper inEntityScoper) {
        _entityScoper = inEntityScoper;
    }

    @Nullable
    @Override
    public DomainQuery getScopedQueryExtensionsForScopedTrigger(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                                int inScopeLevel, @Nullable Serializable inScopeGkey, @NotNull String inExtTypeId) {
        return runQuietly(inUserContext, inMessageCollector, () -> {
            IScopeEnum scopeEnum = _entityScoper.getScopeEnum(inScopeLevel);
            // Extensions store the node gkey as a String, and a global extension has none. So only
            // non-global levels convert the gkey: a non-global level with gkey 17L passes "17",
            // while the global level passes null.
            String scopeGkey = null;
            if (inScopeLevel != ScopeCoordinates.GLOBAL_LEVEL.intValue()) {
                scopeGkey = String.valueOf(inScopeGkey);
            }
            ScopeCoordinates coordinates = _entityScoper.getScopeCoordinates(scopeEnum, scopeGkey);
            // Filters on the type id and on the effective scope of the trigger's coordinates, so
            // global extensions and those on the node's path are matched. Results are sorted by
            // name for the screen list.
            DomainQuery dq = QueryUtils.createDomainQuery(EXTENSION_ENTITY)
                    .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_TYPE_ID, inExtTypeId))
                    .addDqPredicate(ScopedQueryUtils.getEntityPredicateForEffectiveScope(coordinates,
                            ExtensionField.EXT_SCOPE_LEVEL, ExtensionField.EXT_SCOPE_GKEY))
                    .addDqOrdering(Ordering.asc(ExtensionField.EXT_NAME));
            // The scope restriction must come only from the predicate above, which is built from
            // the trigger's coordinates rather than the user's.
            dq.setScopingEnabled(false);
            return dq;
        });
    }

    @Nullable
    @Override
    public DomainQuery getScopeChildrenLovKeysQuery(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, int inScopeLevel) {
        return runQuietly(inUserContext, inMessageCollector, () -> {
            IScopeEnum scopeEnum = _entityScoper.getScopeEnum(inScopeLevel);
            // The level query is bounded by the user's login scope coordinate, not by any trigger
            // scope.
            DomainQuery dq = _entityScoper.createScopeNodeEntityLevelQuery(scopeEnum, inUserContext.getScopeCoordinate());
            dq.addDqOrdering(Ordering.asc(SCOPE_NAME));
            dq.setScopingEnabled(false);
            return dq;
        });
    }

    /**
     * Builds a query in the bound unit of work, or in a new one when none is bound; a BizFailure
     * goes into the collector and gives null.
     */
    @Nullable
    private static DomainQuery runQuietly(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                                          @NotNull Supplier<DomainQuery> inWork) {
        // No bound transaction parameters means no unit of work is open. The work then runs in a
        // new PersistenceTemplate, whose messages are copied to the caller's collector; an error
        // there gives null.
        if (TransactionParms.getBoundParms() == null) {
            PersistenceTemplate<DomainQuery> template = new PersistenceTemplate<DomainQuery>(inUserContext).invokeRunnable(inWork);
            MessageCollectorUtils.appendMessages(inOutMessageCollector, template.getMessageCollector());
            return template.hasError() ? null : template.getResult();
        }
        // Inside a bound unit of work, only a BizFailure is caught and turned into a collector
        // message; any other exception still propagates.
        try {
            return inWork.get();
        } catch (BizFailure bf) {
            LOGGER.debug("Extension query failed: " + bf.getMessage());
            inOutMessageCollector.appendMessage(bf);
            return null;
        }
    }

    private final EntityScoper _entityScoper;
    private static final String EXTENSION_ENTITY = "Extension";
    private static final MetafieldId SCOPE_NAME = MetafieldId.valueOf("scopeName");
    private static final Logger LOGGER = Logger.getLogger(ExtensionAdminBizFacadeImpl.class);
}
