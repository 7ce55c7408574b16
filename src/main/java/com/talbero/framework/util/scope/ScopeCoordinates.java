package com.talbero.framework.util.scope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path of scope nodes from the global level down to the most specific level. Level numbers
 * start at GLOBAL_LEVEL; a higher number is a narrower scope.
 */
public class ScopeCoordinates implements Serializable {

    public static final Long GLOBAL_LEVEL = 1L;

    /**
     * @param inNodeGkeys the gkeys of the scope nodes below the global level, broadest first;
     *                    empty for the global scope
     */
    public ScopeCoordinates(@NotNull List<? extends Serializable> inNodeGkeys) {
        _nodeGkeys = new ArrayList<>(inNodeGkeys);
    }

    /**
     * @return the global scope
     */
    @NotNull
    public static ScopeCoordinates global() {
        return new ScopeCoordinates(new ArrayList<Serializable>());
    }

    /**
     * @return the level of the most specific node of the path
     */
    public int getMostSpecificScopeLevel() {
        return GLOBAL_LEVEL.intValue() + _nodeGkeys.size();
    }

    /**
     * @param inLevel a level of this path
     * @return the gkey of the path's node at that level; null at the global level or below the path
     */
    @Nullable
    public Serializable getScopeLevelCoord(int inLevel) {
        int index = inLevel - GLOBAL_LEVEL.intValue() - 1;
        return index < 0 || index >= _nodeGkeys.size() ? null : _nodeGkeys.get(index);
    }

    @Override
    public boolean equals(Object inOther) {
        return inOther instanceof ScopeCoordinates && _nodeGkeys.equals(((ScopeCoordinates) inOther)._nodeGkeys);
    }

    @Override
    public int hashCode() {
        return _nodeGkeys.hashCode();
    }

    private final List<Serializable> _nodeGkeys;
}
