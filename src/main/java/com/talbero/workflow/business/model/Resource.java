/*
 * Persisted workflow resource with a name, file name, type, system-provided flag and
 * creator/changer audit fields. Constructors stamp the creation date, and updateWith replaces the
 * editable fields and stamps the changer. Validation adds a duplicate-name violation to whatever
 * the superclass reports. Static finders look resources up by name, optionally restricted to
 * system-provided ones. The class also holds its own javassist FieldHandler for Hibernate field
 * interception.
 */
package com.talbero.workflow.business.model;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.IGlobalScope;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;

import java.util.Date;
import java.util.List;

import org.hibernate.bytecode.javassist.FieldHandled;
import org.hibernate.bytecode.javassist.FieldHandler;
import org.jetbrains.annotations.Nullable;

public class Resource extends ResourceHbr implements IGlobalScope , FieldHandled {

    /**
     * Creator is left unset here; only the flag and creation date get defaults.
     */
    public Resource()
    {
        setResSystemProvided( Boolean.FALSE );
        setResCreated(new Date());
    }

    /**
     * Same defaults as the no-arg constructor, plus the creator.
     */
    public Resource( String inCreator ) {
        setResCreator(inCreator);
        setResSystemProvided(false);
        setResCreated(new Date());
    }

    /**
     * Every descriptive field is set at once, and the creation time is taken from the current
     * clock.
     */
    public Resource(String inName, String inFilename, String inType, boolean inSystemProvided, String inCreator) {
        setResName(inName);
        setResFileName(inFilename);
        setResType(inType);
        setResSystemProvided(inSystemProvided);
        setResCreator(inCreator);
        setResCreated(new Date());
    }

    /**
     * Updates the properties of the resource to the new values supplied.
     * @param inName - new name
     * @param inFilename - new filename
     * @param inType -  type
     * @param inSystemProvided - system provided or not
     * @param inChanger - the user performing the update
     */
    public void updateWith(String inName, String inFilename, String inType,
                           boolean inSystemProvided, String inChanger) {
        // Creator and creation date are not touched, so the original audit values survive an
        // update.
        setResName(inName);
        setResFileName(inFilename);
        setResType( inType);
        setResSystemProvided(inSystemProvided);

        // Changer and change time are set together on every update.
        setResChanger(inChanger);
        setResChanged(new Date());
    }

    public BizViolation validateChanges(FieldChanges inChanges) {
        // The superclass result is kept and passed as the previous violation below, so earlier
        // problems are chained rather than replaced.
        BizViolation bv = super.validateChanges(inChanges);

        // Uniqueness is checked on the name field alone; two resources with the same name but
        // different types still conflict.
        MetafieldIdList uniqueFields = new MetafieldIdList();
        uniqueFields.add(WorkflowField.RES_NAME);
        if (!isUniqueInClass(uniqueFields)) {
            bv = BizViolation.create(WorkflowPropertyKeys.DUPLICATE_RESOURCE_WITH_NAME, bv, getResName(), null);
        }

        return bv;
    }

    @SuppressWarnings("unchecked")
	public static List<Resource> getResourceByName(String inName) {
        DomainQuery dq = QueryUtils.createDomainQuery("Resource").addDqPredicate(
                PredicateFactory.eq(WorkflowField.RES_NAME, inName));
        return (List<Resource>)HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }
    
    /**
     * Null when no system-provided resource has that name.
     */
    @Nullable
    public static Resource getSystemResourceByName(String inName) {
    	// Both predicates must match, so a user resource with the same name is not returned.
    	return (Resource)HibernateApi.getInstance().getUniqueEntityByDomainQuery(
    			QueryUtils.createDomainQuery("Resource")
    			.addDqPredicate( PredicateFactory.eq(WorkflowField.RES_NAME, inName) )
    			.addDqPredicate( PredicateFactory.eq(WorkflowField.RES_SYSTEM_PROVIDED, true) )
        		);    	
    }

	/**
	 * @see FieldHandled#getFieldHandler()
	 */
	public FieldHandler getFieldHandler() {
		// Hibernate reads this handler to intercept field access on the entity.
		return _fieldHandler;
	}

	/**
	 * @see FieldHandled#setFieldHandler(FieldHandler)
	 */
	public void setFieldHandler(FieldHandler inFieldHandler) {
		// Hibernate attaches the handler here.
		_fieldHandler = inFieldHandler;
	}

	// --------------------------------------------------------------
	// Member Data
	// --------------------------------------------------------------
	private transient FieldHandler _fieldHandler ;
	
}
