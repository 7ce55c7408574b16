package com.talbero.extension.business;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/**
 * A code extension: named source text (e.g. a Groovy class) of an extension type, stored at a
 * scope. A global extension has scope level GLOBAL_LEVEL and no scope gkey.
 */
public class Extension extends HibernatingEntity implements Serializable {

    @Override
    public Serializable getPrimaryKey() {
        return getExtGkey();
    }

    public Long getExtGkey() {
        return _extGkey;
    }

    public void setExtGkey(Long inExtGkey) {
        _extGkey = inExtGkey;
    }

    /**
     * @return the name of the extension; for a code extension the name of its class
     */
    public String getExtName() {
        return _extName;
    }

    public void setExtName(String inExtName) {
        _extName = inExtName;
    }

    /**
     * @return the extension type id, e.g. "WORKFLOW_CODE_EXTENSION"
     */
    public String getExtTypeId() {
        return _extTypeId;
    }

    public void setExtTypeId(String inExtTypeId) {
        _extTypeId = inExtTypeId;
    }

    /**
     * @return the source text of the extension
     */
    public String getExtContents() {
        return _extContents;
    }

    public void setExtContents(String inExtContents) {
        _extContents = inExtContents;
    }

    public Long getExtScopeLevel() {
        return _extScopeLevel;
    }

    public void setExtScopeLevel(Long inExtScopeLevel) {
        _extScopeLevel = inExtScopeLevel;
    }

    /**
     * @return the gkey of the scope node the extension is stored at, as a String; null when global
     */
    public String getExtScopeGkey() {
        return _extScopeGkey;
    }

    public void setExtScopeGkey(String inExtScopeGkey) {
        _extScopeGkey = inExtScopeGkey;
    }

    private Long _extGkey;
    private String _extName;
    private String _extTypeId;
    private String _extContents;
    private Long _extScopeLevel;
    private String _extScopeGkey;
}
