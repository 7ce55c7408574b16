/*
 * Holds the persisted state of a resource, with identity tied to its generated key resGkey, in the
 * same way as ResourceGroupHbr. The content bytes alone go through a Hibernate javassist
 * FieldHandler, which lets that property be loaded separately from the other fields. While no
 * handler is set, the content accessors read and write the field directly, so an instance built
 * with new behaves like a plain bean.
 */
package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.hibernate.bytecode.javassist.FieldHandled;
import org.hibernate.bytecode.javassist.FieldHandler;

public abstract class ResourceHbr extends HibernatingEntity implements Serializable, FieldHandled {

    public Serializable getPrimaryKey() {
        return getResGkey();
    }


    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // With no key yet, an unsaved resource is equal only to itself.
        Long id = this.getResGkey();
        if (id == null)
            return false;

        if (!(other instanceof ResourceHbr))
            return false;

        ResourceHbr that = (ResourceHbr) other;
        return id.equals(that.getResGkey());
    }


    @Override
    public int hashCode() {
        Long id = this.getResGkey();
        // The hash switches from identity to the key value once resGkey is assigned.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    /**
     * Hibernate sets the handler through FieldHandled; application code has no need to call these
     * accessors.
     */
    public FieldHandler getFieldHandler() {
        return _fieldHandler;
    }

    public void setFieldHandler(FieldHandler inFieldHandler) {
        _fieldHandler = inFieldHandler;
    }


    public Long getResGkey() {
        return resGkey;
    }

    public void setResGkey(Long gkey) {
        this.resGkey = gkey;
    }


    public String getResName() {
        return resName;
    }

    public void setResName(String name) {
        this.resName = name;
    }


    public String getResType() {
        return resType;
    }

    public void setResType(String type) {
        this.resType = type;
    }


    public String getResFileName() {
        return resFileName;
    }

    public void setResFileName(String fileName) {
        this.resFileName = fileName;
    }


    public byte[] getResContent() {
        if (getFieldHandler() == null)
            return resContent;
        // The handler receives the current field value and returns the value to use, letting it
        // fetch the content on first read.
        return (byte[]) getFieldHandler().readObject(this, "resContent", resContent);
    }

    public void setResContent(byte[] content) {
        // With a handler present, the field keeps whatever writeObject returns, given both the old
        // and the new value, so the handler sees every change.
        if (getFieldHandler() == null)
            this.resContent = content;
        else
            this.resContent = (byte[]) getFieldHandler().writeObject(this, "resContent", this.resContent, content);
    }


    public Boolean getResSystemProvided() {
        return resSystemProvided;
    }

    public void setResSystemProvided(Boolean isSystemProvided) {
        this.resSystemProvided = isSystemProvided;
    }


    public String getResCreator() {
        return resCreator;
    }

    public void setResCreator(String creator) {
        this.resCreator = creator;
    }


    public Date getResCreated() {
        return resCreated;
    }

    public void setResCreated(Date created) {
        this.resCreated = created;
    }


    public String getResChanger() {
        return resChanger;
    }

    public void setResChanger(String changer) {
        this.resChanger = changer;
    }


    public Date getResChanged() {
        return resChanged;
    }

    public void setResChanged(Date changed) {
        this.resChanged = changed;
    }


    /**
     * Raw set of ResourceGroup elements; ResourceGroup removes itself from it by comparing primary
     * keys while deleting a group.
     */
    public Set getResResourcesToGroups() {
        return resResourcesToGroups;
    }

    public void setResResourcesToGroups(Set resourcesToGroups) {
        this.resResourcesToGroups = resourcesToGroups;
    }

    private Long resGkey;
    private String resName;
    private String resType;
    private String resFileName;
    private byte[] resContent;
    private Boolean resSystemProvided;
    private String resCreator;
    private Date resCreated;
    private String resChanger;
    private Date resChanged;
    private Set resResourcesToGroups;
    /**
     * Transient, so a deserialized copy has a null handler and its content accessors fall back to
     * the plain field.
     */
    private transient FieldHandler _fieldHandler;
}
