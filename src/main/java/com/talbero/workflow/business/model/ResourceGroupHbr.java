/*
 * Holds the persisted state of a resource group as plain properties, with identity tied to the
 * generated key resgrpGkey. getPrimaryKey, equals and hashCode all read that key, so two instances
 * match only once both carry the same key. ResourceGroup extends this class, fills these
 * properties in its constructors and reads them for its scope checks, compiling and deletion.
 */
package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public abstract class ResourceGroupHbr extends HibernatingEntity implements Serializable {

    public Serializable getPrimaryKey() {
        return getResgrpGkey();
    }


    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // With no key yet, an unsaved instance is equal only to itself, which the identity check
        // above already covers.
        Long id = this.getResgrpGkey();
        if (id == null)
            return false;

        // The instanceof test accepts any subclass, so a ResourceGroup and another
        // ResourceGroupHbr subtype with the same key compare equal.
        if (!(other instanceof ResourceGroupHbr))
            return false;

        ResourceGroupHbr that = (ResourceGroupHbr) other;
        return id.equals(that.getResgrpGkey());
    }


    @Override
    public int hashCode() {
        Long id = this.getResgrpGkey();
        // Before a key is assigned, the identity hash is used, so the hash of an instance changes
        // once its key is set.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }


    public Long getResgrpGkey() {
        return resgrpGkey;
    }

    public void setResgrpGkey(Long gkey) {
        this.resgrpGkey = gkey;
    }


    public String getResgrpName() {
        return resgrpName;
    }

    public void setResgrpName(String name) {
        this.resgrpName = name;
    }


    public String getResgrpDescription() {
        return resgrpDescription;
    }

    public void setResgrpDescription(String description) {
        this.resgrpDescription = description;
    }


    public Long getResgrpScopeLevel() {
        return resgrpScopeLevel;
    }

    public void setResgrpScopeLevel(Long scopeLevel) {
        this.resgrpScopeLevel = scopeLevel;
    }


    public String getResgrpScopeGkey() {
        return resgrpScopeGkey;
    }

    public void setResgrpScopeGkey(String scopeGkey) {
        this.resgrpScopeGkey = scopeGkey;
    }


    public Boolean getResgrpSystemProvided() {
        return resgrpSystemProvided;
    }

    public void setResgrpSystemProvided(Boolean isSystemProvided) {
        this.resgrpSystemProvided = isSystemProvided;
    }


    public Integer getResgrpVersionNumber() {
        return resgrpVersionNumber;
    }

    public void setResgrpVersionNumber(Integer versionNumber) {
        this.resgrpVersionNumber = versionNumber;
    }


    public String getResgrpCreator() {
        return resgrpCreator;
    }

    public void setResgrpCreator(String creator) {
        this.resgrpCreator = creator;
    }


    public Date getResgrpCreated() {
        return resgrpCreated;
    }

    public void setResgrpCreated(Date created) {
        this.resgrpCreated = created;
    }


    public String getResgrpChanger() {
        return resgrpChanger;
    }

    public void setResgrpChanger(String changer) {
        this.resgrpChanger = changer;
    }


    public Date getResgrpChanged() {
        return resgrpChanged;
    }

    public void setResgrpChanged(Date changed) {
        this.resgrpChanged = changed;
    }


    /**
     * Raw set; ResourceGroup treats its elements as Resource instances when it copies and clears
     * the mapping during deletion.
     */
    public Set getResgrpResourcesToGroups() {
        return resgrpResourcesToGroups;
    }

    public void setResgrpResourcesToGroups(Set resourcesToGroups) {
        this.resgrpResourcesToGroups = resourcesToGroups;
    }

    private Long resgrpGkey;
    private String resgrpName;
    private String resgrpDescription;
    private Long resgrpScopeLevel;
    /**
     * Must be null at global scope level and non-null at any other level, as
     * ResourceGroup.validateChanges checks.
     */
    private String resgrpScopeGkey;
    private Boolean resgrpSystemProvided;
    /**
     * Starts at 0 in every ResourceGroup constructor and is raised by one when compileResources is
     * asked to increment an already persisted group.
     */
    private Integer resgrpVersionNumber;
    private String resgrpCreator;
    private Date resgrpCreated;
    private String resgrpChanger;
    private Date resgrpChanged;
    private Set resgrpResourcesToGroups;
}
