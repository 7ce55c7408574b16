package com.talbero.framework.persistence;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.scope.ScopedQueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Predicate;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.scope.IFlexibleScope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistence operations on the Hibernate session of the unit of work bound to the current thread
 * (see PersistenceTemplate). Saving or updating a {@link HibernatingEntity} validates it first; a
 * violation stops the save as a BizFailure carrying it, and also goes into the unit of work's
 * collector, so the whole unit of work rolls back whoever catches the failure.
 */
public class HibernateApi {

    /**
     * Created once, by the application context.
     *
     * @param inSessionFactory the session factory of the module's entities
     */
    public HibernateApi(@NotNull SessionFactory inSessionFactory) {
        _sessionFactory = inSessionFactory;
        INSTANCE = this;
    }

    @NotNull
    public static HibernateApi getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("HibernateApi is not initialized: the application context is not loaded");
        }
        return INSTANCE;
    }

    @NotNull
    public SessionFactory getSessionFactory() {
        return _sessionFactory;
    }

    /**
     * @return the session of the current unit of work
     */
    @NotNull
    public Session getCurrentSession() {
        TransactionParms parms = TransactionParms.getBoundParms();
        if (parms == null) {
            throw new IllegalStateException("No unit of work is bound to this thread; run the call in a PersistenceTemplate");
        }
        return parms.getSession();
    }

    /**
     * Validates and saves a new entity; its key is assigned at once.
     */
    public void save(@NotNull Object inEntity) {
        validate(inEntity);
        getCurrentSession().save(inEntity);
    }

    /**
     * Validates and saves a new or changed entity.
     */
    public void saveOrUpdate(@NotNull Object inEntity) {
        validate(inEntity);
        getCurrentSession().saveOrUpdate(inEntity);
    }

    /**
     * Validates and updates an entity.
     */
    public void update(@NotNull Object inEntity) {
        validate(inEntity);
        getCurrentSession().update(inEntity);
    }

    /**
     * Deletes an entity.
     */
    public void delete(@NotNull Object inEntity) {
        getCurrentSession().delete(inEntity);
    }

    /**
     * Deletes an entity, flushing the deletion at once when asked.
     */
    public void delete(@NotNull Object inEntity, boolean inFlushNow) {
        delete(inEntity);
        if (inFlushNow) {
            flush();
        }
    }

    public void flush() {
        getCurrentSession().flush();
    }

    /**
     * @return the entity of the key; a BizFailure if there is none
     */
    @NotNull
    public Object load(@NotNull Class inClass, @NotNull Serializable inKey) {
        Object entity = getCurrentSession().get(inClass, toKeyType(inClass.getName(), inKey));
        if (entity == null) {
            throw BizFailure.create("No " + inClass.getSimpleName() + " found for key " + inKey);
        }
        return entity;
    }

    /**
     * @return the entity of the key, null if there is none
     */
    @Nullable
    public Object get(@NotNull String inEntityName, @NotNull Serializable inKey) {
        String className = getClassName(inEntityName);
        return getCurrentSession().get(className, toKeyType(className, inKey));
    }

    @NotNull
    public List findEntitiesByDomainQuery(@NotNull DomainQuery inQuery) {
        return createQuery(inQuery, "select e", true).list();
    }

    /**
     * @return the one entity the query finds, null if none; a BizFailure if several
     */
    @Nullable
    public Object getUniqueEntityByDomainQuery(@NotNull DomainQuery inQuery) {
        List found = findEntitiesByDomainQuery(inQuery);
        if (found.size() > 1) {
            throw BizFailure.create("Expected one row but found " + found.size() + " for " + inQuery);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    public int findCountByDomainQuery(@NotNull DomainQuery inQuery) {
        return ((Number) createQuery(inQuery, "select count(*)", false).uniqueResult()).intValue();
    }

    public boolean existsByDomainQuery(@NotNull DomainQuery inQuery) {
        return findCountByDomainQuery(inQuery) > 0;
    }

    /**
     * Deletes every entity the query finds.
     */
    public void deleteByDomainQuery(@NotNull DomainQuery inQuery) {
        for (Object entity : findEntitiesByDomainQuery(inQuery)) {
            delete(entity);
        }
    }

    /**
     * @param inEntityName an entity name, e.g. "ResourceGroup"
     * @return the mapped class name
     */
    @NotNull
    public String getClassName(@NotNull String inEntityName) {
        return ((SessionFactoryImplementor) _sessionFactory).getImportedClassName(inEntityName);
    }

    /**
     * @return the type of the field (a property path) of the entity
     */
    @NotNull
    public Type getFieldType(@NotNull String inEntityName, @NotNull MetafieldId inField) {
        ClassMetadata metadata = _sessionFactory.getClassMetadata(getClassName(inEntityName));
        Type type = null;
        for (String part : inField.getFieldId().split("\\.")) {
            type = part.equals(metadata.getIdentifierPropertyName()) ? metadata.getIdentifierType() : metadata.getPropertyType(part);
            if (type.isEntityType()) {
                metadata = _sessionFactory.getClassMetadata(((EntityType) type).getAssociatedEntityName());
            }
        }
        return type;
    }

    private static void validate(Object inEntity) {
        if (inEntity instanceof HibernatingEntity) {
            BizViolation violation = ((HibernatingEntity) inEntity).validateChanges(null);
            if (violation != null) {
                BizFailure failure = BizFailure.create(violation.getMessageKey(), violation);
                TransactionParms parms = TransactionParms.getBoundParms();
                if (parms != null) {
                    parms.getMessageCollector().registerExceptions(failure);
                }
                throw failure;
            }
        }
    }

    private Query createQuery(DomainQuery inQuery, String inSelect, boolean inOrdered) {
        String entityName = inQuery.getEntityName();
        Predicate scope = null;
        UserContext userContext = TransactionParms.getBoundUserContext();
        if (inQuery.isScopingEnabled() && userContext != null) {
            scope = createScopePredicate(entityName, userContext);
        }
        List<Object> parms = new ArrayList<>();
        String hql = inQuery.toHql(inSelect, scope, (field, value) -> resolvePath(entityName, field, value), parms, inOrdered);
        Query query = getCurrentSession().createQuery(hql);
        for (int i = 0; i < parms.size(); i++) {
            query.setParameter(i, parms.get(i));
        }
        return query;
    }

    @Nullable
    private Predicate createScopePredicate(String inEntityName, UserContext inUserContext) {
        try {
            Class<?> entityClass = Class.forName(getClassName(inEntityName));
            if (!IFlexibleScope.class.isAssignableFrom(entityClass)) {
                return null;
            }
            IFlexibleScope sample = (IFlexibleScope) entityClass.getDeclaredConstructor().newInstance();
            return ScopedQueryUtils.getEntityPredicateForEffectiveScope(inUserContext.getScopeCoordinate(),
                    sample.getScopeLevelFieldId(), sample.getScopeKeyFieldId());
        } catch (ReflectiveOperationException e) {
            throw BizFailure.wrap(e);
        }
    }

    /**
     * A reference field compared with a key (not an entity) compares the referenced row's key.
     */
    private String resolvePath(String inEntityName, MetafieldId inField, Object inValue) {
        String path = inField.getFieldId();
        if (inValue != null && !(inValue instanceof HibernatingEntity) && getFieldType(inEntityName, inField).isEntityType()) {
            return path + ".id";
        }
        return path;
    }

    private Serializable toKeyType(String inClassName, Serializable inKey) {
        Class keyClass = _sessionFactory.getClassMetadata(inClassName).getIdentifierType().getReturnedClass();
        if (keyClass == Long.class && !(inKey instanceof Long)) {
            return Long.valueOf(inKey.toString());
        }
        return inKey;
    }

    private final SessionFactory _sessionFactory;
    private static HibernateApi INSTANCE;
}
