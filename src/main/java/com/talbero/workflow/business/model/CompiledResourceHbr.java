/*
 * Persistent state and identity for compiled resources. It gives field accessors, key-based
 * equality and hashing, and routes the compiled byte array through Hibernate's javassist
 * FieldHandler when one is attached. Routing it that way lets the byte data be intercepted, for
 * example for lazy loading, instead of being read straight from the field.
 */
package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.bytecode.javassist.FieldHandled;
import org.hibernate.bytecode.javassist.FieldHandler;

public abstract class CompiledResourceHbr 
		extends HibernatingEntity 
		implements Serializable, FieldHandled	 
{

	public Serializable getPrimaryKey() {
		return getCrGkey();
	}

	/**
	 * Two instances without a gkey are equal only when they are the same object.
	 */
	@Override
	public boolean equals ( Object other ) {
		// Check for self.
		if ( this == other ) {
			return true ;
		}

		// Null gkey ==> not equal.
		Object id = getCrGkey();
		if (id == null) {
			return false;
		}

		// Wrong class ==> not equal.
		if ( !( other instanceof CompiledResourceHbr) ) {
			return false ;
		}

		// Otherwise defer to gkey equality.
		CompiledResourceHbr that = (CompiledResourceHbr) other;
		return id.equals(that.getCrGkey());
	}

	@Override
	public int hashCode () {
		Object id = getCrGkey();
		// Falls back to identity hash while unsaved, so the hash changes once a gkey is assigned;
		// an instance should not sit in a hash-based collection across that change.
		return (id == null) ? System.identityHashCode(this) : id.hashCode();
	}

	/**
	 * @see org.hibernate.bytecode.javassist.FieldHandled#getFieldHandler()
	 */
	public FieldHandler getFieldHandler() {
		return _fieldHandler;
	}

	/**
	 * @see org.hibernate.bytecode.javassist.FieldHandled#setFieldHandler(FieldHandler)
	 */
	public void setFieldHandler(FieldHandler inFieldHandler) {
		_fieldHandler = inFieldHandler;
	}

	public Long getCrGkey() {
		return crGkey;
	}

	public void setCrGkey(Long inGkey) {
		crGkey = inGkey;
	}

	public Integer getCrVersionNumber() {
		return crVersionNumber;
	}

	public void setCrVersionNumber(Integer inVersionNumber) {
		crVersionNumber = inVersionNumber;
	}

	public byte[] getCrCompiledResourceData() {
		if(getFieldHandler() == null){
			return crCompiledResourceData;
		}else{
			// With a handler attached, the handler supplies the value, given the field name and
			// current value, instead of the raw field being returned.
			return ((byte[]) getFieldHandler().readObject(this, "crCompiledResourceData", crCompiledResourceData));
		}
	}

	public void setCrCompiledResourceData(byte[] inCompiledResourceData) {
		if(getFieldHandler() == null){
			crCompiledResourceData = inCompiledResourceData;
		}else{
			// The handler gets both old and new values and its return value is what gets stored.
			this.crCompiledResourceData = ((byte[]) getFieldHandler().writeObject(this, "crCompiledResourceData", crCompiledResourceData, inCompiledResourceData));
		}
	}

	public String getCrCreator() {
		return crCreator;
	}

	public void setCrCreator(String inCreator) {
		crCreator = inCreator;
	}

	public Date getCrCreated() {
		return crCreated;
	}

	public void setCrCreated(Date inCreated) {
		crCreated = inCreated;
	}

	public String getCrChanger() {
		return crChanger;
	}

	public void setCrChanger(String inChanger) {
		crChanger = inChanger;
	}

	public Date getCrChanged() {
		return crChanged;
	}

	public void setCrChanged(Date inChanged) {
		crChanged = inChanged;
	}

	public ResourceGroup getCrResourceGroup() {
		return crResourceGroup;
	}

	public void setCrResourceGroup(ResourceGroup inResourceGroup) {
		crResourceGroup = inResourceGroup;
	}

	//-------------------------------------------------
	// member data :

	private Long				crGkey ;
	private Integer				crVersionNumber ;
	private byte[]				crCompiledResourceData;
	private String				crCreator ;
	private Date				crCreated ;
	private String				crChanger ;
	private Date				crChanged ;
	private ResourceGroup		crResourceGroup ;
	/**
	 * Transient, so it is not Java-serialized along with the entity.
	 */
	private transient FieldHandler _fieldHandler ;
}
