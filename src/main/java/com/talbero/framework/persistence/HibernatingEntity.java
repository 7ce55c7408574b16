package com.talbero.framework.persistence;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Base of the mapped entities: field changes, validation before save, uniqueness and purge.
 */
public abstract class HibernatingEntity {

    /**
     * @return the entity's key, null while unsaved
     */
    public abstract Serializable getPrimaryKey();

    /**
     * @return the mapped entity name, e.g. "ResourceGroup"
     */
    @NotNull
    public String getEntityName() {
        return Hibernate.getClass(this).getSimpleName();
    }

    /**
     * Sets the changed fields. A collection of keys given for a collection of entities is replaced
     * by the entities of those keys.
     */
    public void applyFieldChanges(@Nullable FieldChanges inChanges) {
        if (inChanges == null) {
            return;
        }
        BeanWrapper wrapper = new BeanWrapperImpl(this);
        HibernateApi api = HibernateApi.getInstance();
        for (FieldChanges.FieldChange change : inChanges.getFieldChanges()) {
            Object value = change.getNewValue();
            Type type = api.getFieldType(getEntityName(), change.getMetafieldId());
            if (type.isCollectionType() && value instanceof Collection) {
                Class elementClass = ((CollectionType) type).getElementType((org.hibernate.engine.SessionFactoryImplementor) api.getSessionFactory()).getReturnedClass();
                Set<Object> elements = new HashSet<>();
                for (Object element : (Collection<?>) value) {
                    elements.add(elementClass.isInstance(element) ? element : api.load(elementClass, (Serializable) element));
                }
                value = elements;
            }
            wrapper.setPropertyValue(change.getMetafieldId().getFieldId(), value);
        }
    }

    /**
     * Checks the entity before it is saved or updated.
     *
     * @param inChanges the changes being applied, may be null
     * @return null when valid, else the chain of violations
     */
    @Nullable
    public BizViolation validateChanges(@Nullable FieldChanges inChanges) {
        return null;
    }

    /**
     * @param inFields fields whose values together must be unique
     * @return true if no other row of the entity has the same values in these fields
     */
    public boolean isUniqueInClass(@NotNull MetafieldIdList inFields) {
        DomainQuery dq = QueryUtils.createDomainQuery(getEntityName());
        BeanWrapper wrapper = new BeanWrapperImpl(this);
        for (MetafieldId field : inFields) {
            dq.addDqPredicate(PredicateFactory.eq(field, wrapper.getPropertyValue(field.getFieldId())));
        }
        dq.setScopingEnabled(false);
        for (Object other : HibernateApi.getInstance().findEntitiesByDomainQuery(dq)) {
            if (other != this) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the entity.
     */
    public void purge() {
        HibernateApi.getInstance().delete(this);
    }
}
