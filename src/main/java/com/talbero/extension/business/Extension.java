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
        return extGkey;
    }

    public void setExtGkey(Long inExtGkey) {
        extGkey = inExtGkey;
    }

    /**
     * @return the name of the extension; for a code extension the name of its class
     */
    public String getExtName() {
        return extName;
    }

    public void setExtName(String inExtName) {
        extName = inExtName;
    }

    /**
     * @return the extension type id, e.g. "WORKFLOW_CODE_EXTENSION"
     */
    public String getExtTypeId() {
        return extTypeId;
    }

    public void setExtTypeId(String inExtTypeId) {
        extTypeId = inExtTypeId;
    }

    /**
     * @return the source text of the extension
     */
    public String getExtContents() {
        return extContents;
    }

    public void setExtContents(String inExtContents) {
        extContents = inExtContents;
    }

    public Long getExtScopeLevel() {
        return extScopeLevel;
    }

    public void setExtScopeLevel(Long inExtScopeLevel) {
        extScopeLevel = inExtScopeLevel;
    }

    /**
     * @return the gkey of the scope node the extension is stored at, as a String; null when global
     */
    public String getExtScopeGkey() {
        return extScopeGkey;
    }

    public void setExtScopeGkey(String inExtScopeGkey) {
        extScopeGkey = inExtScopeGkey;
    }

    private Long extGkey;
    private String extName;
    private String extTypeId;
    private String extContents;
    private Long extScopeLevel;
    private String extScopeGkey;
}
