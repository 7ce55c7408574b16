package com.talbero.framework.persistence.scope;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/**
 * A node of the scope tree below the global level (e.g. an operator, a complex, a facility):
 * its level, name, parent node and full path name.
 */
public class ScopeNode extends HibernatingEntity implements Serializable {

    @Override
    public Serializable getPrimaryKey() {
        return getScopeGkey();
    }

    public Long getScopeGkey() {
        return scopeGkey;
    }

    public void setScopeGkey(Long inGkey) {
        scopeGkey = inGkey;
    }

    public Long getScopeLevel() {
        return scopeLevel;
    }

    public void setScopeLevel(Long inLevel) {
        scopeLevel = inLevel;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String inName) {
        scopeName = inName;
    }

    public ScopeNode getScopeParent() {
        return scopeParent;
    }

    public void setScopeParent(ScopeNode inParent) {
        scopeParent = inParent;
    }

    /**
     * @return the names of the node and its ancestors, broadest first, joined by "/"
     */
    public String getPathName() {
        return scopeParent == null ? scopeName : scopeParent.getPathName() + "/" + scopeName;
    }

    private Long scopeGkey;
    private Long scopeLevel;
    private String scopeName;
    private ScopeNode scopeParent;
}
