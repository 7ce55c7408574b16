package com.talbero.framework.persistence.scope;

import com.talbero.framework.configuration.IScopeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the supported scope levels and the scope node entities.
 */
public class EntityScoper implements IScopedEntityBizFacade {

    /**
     * @param inLevelNames the names of the supported levels, from the global level down
     */
    public EntityScoper(@NotNull List<String> inLevelNames) {
        for (int i = 0; i < inLevelNames.size(); i++) {
            _levels.add(new ScopeLevel(ScopeCoordinates.GLOBAL_LEVEL.intValue() + i, inLevelNames.get(i)));
        }
    }

    /**
     * @return the supported level of the number; a BizFailure if unsupported
     */
    @NotNull
    public IScopeEnum getScopeEnum(int inLevel) {
        int index = inLevel - ScopeCoordinates.GLOBAL_LEVEL.intValue();
        if (index < 0 || index >= _levels.size()) {
            throw BizFailure.create(PropertyKey.valueOf("FAILURE__INVALID_SCOPE_LEVEL"), null, inLevel);
        }
        return _levels.get(index);
    }

    @NotNull
    public IScopeEnum getMostSpecificSupportedScopeEnum() {
        return _levels.get(_levels.size() - 1);
    }

    @NotNull
    public List<IScopeEnum> getSupportedFlexibleScopeEnumList() {
        return new ArrayList<>(_levels);
    }

    /**
     * @param inScopeEnum  the level of the node
     * @param inScopeGkey  the node's gkey; null at the global level
     * @return the path from the global level down to the node
     */
    @NotNull
    public ScopeCoordinates getScopeCoordinates(@NotNull IScopeEnum inScopeEnum, @Nullable String inScopeGkey) {
        LinkedList<Serializable> path = new LinkedList<>();
        if (inScopeGkey != null && inScopeEnum.getScopeLevel() > ScopeCoordinates.GLOBAL_LEVEL) {
            ScopeNode node = (ScopeNode) HibernateApi.getInstance().load(ScopeNode.class, inScopeGkey);
            for (; node != null; node = node.getScopeParent()) {
                path.addFirst(node.getScopeGkey());
            }
        }
        return new ScopeCoordinates(path);
    }

    /**
     * @return the most specific node of the path; for the global scope a node named GLOBAL
     */
    @NotNull
    public ScopeNode getScopeNodeEntity(@NotNull ScopeCoordinates inCoordinates) {
        Serializable gkey = inCoordinates.getScopeLevelCoord(inCoordinates.getMostSpecificScopeLevel());
        if (gkey == null) {
            ScopeNode global = new ScopeNode();
            global.setScopeLevel(ScopeCoordinates.GLOBAL_LEVEL);
            global.setScopeName("GLOBAL");
            return global;
        }
        return (ScopeNode) HibernateApi.getInstance().load(ScopeNode.class, gkey);
    }

    /**
     * @return a query on the scope nodes of the level that lie on or under the coordinates' path;
     * null at the global level
     */
    @Nullable
    public DomainQuery createScopeNodeEntityLevelQuery(@NotNull IScopeEnum inScopeEnum, @NotNull ScopeCoordinates inCoordinates) {
        int level = inScopeEnum.getScopeLevel();
        if (level <= ScopeCoordinates.GLOBAL_LEVEL) {
            return null;
        }
        DomainQuery dq = QueryUtils.createDomainQuery("ScopeNode").addDqPredicate(PredicateFactory.eq(SCOPE_LEVEL, (long) level));
        List<Serializable> allowed = getNodeGkeysInAndUnder(inCoordinates);
        if (allowed != null) {
            dq.addDqPredicate(PredicateFactory.in(SCOPE_GKEY, allowed));
        }
        return dq.addDqField(SCOPE_GKEY).addDqField(PATH_NAME);
    }

    /**
     * @return the gkeys of the path's most specific node and of all nodes under it; null for the
     * global scope, under which every node lies
     */
    @Nullable
    public List<Serializable> getNodeGkeysInAndUnder(@NotNull ScopeCoordinates inCoordinates) {
        Serializable top = inCoordinates.getScopeLevelCoord(inCoordinates.getMostSpecificScopeLevel());
        if (top == null) {
            return null;
        }
        List<Serializable> found = new ArrayList<>();
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ScopeNode"))) {
            for (ScopeNode node = (ScopeNode) candidate; node != null; node = node.getScopeParent()) {
                if (top.equals(node.getScopeGkey())) {
                    found.add(((ScopeNode) candidate).getScopeGkey());
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public boolean isUserScopeSupported(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector) {
        int level = inUserContext.getScopeCoordinate().getMostSpecificScopeLevel();
        if (level > getMostSpecificSupportedScopeEnum().getScopeLevel()) {
            inMessageCollector.appendMessage(MessageLevel.WARNING, PropertyKey.valueOf("SCOPE_NOT_SUPPORTED"),
                    "Scoped entities cannot be maintained at scope level " + level, new Object[]{level});
            return false;
        }
        return true;
    }

    private final List<IScopeEnum> _levels = new ArrayList<>();
    private static final MetafieldId SCOPE_LEVEL = MetafieldId.valueOf("scopeLevel");
    private static final MetafieldId SCOPE_GKEY = MetafieldId.valueOf("scopeGkey");
    private static final MetafieldId PATH_NAME = MetafieldId.valueOf("pathName");

    /**
     * A supported scope level.
     */
    private static final class ScopeLevel implements IScopeEnum<ScopeLevel> {

        private ScopeLevel(int inLevel, String inName) {
            _level = inLevel;
            _name = inName;
        }

        @Override
        public Integer getScopeLevel() {
            return _level;
        }

        @Override
        public PropertyKey getDescriptionPropertyKey() {
            return PropertyKey.valueOf("SCOPE_LEVEL_" + _name);
        }

        @Override
        public String toString() {
            return _name;
        }

        private final int _level;
        private final String _name;
    }
}
