/*
 * Abstract persistent base that holds each field of a workflow process instance record behind a
 * plain getter and setter. Identity rests only on wpiGkey: getPrimaryKey, equals and hashCode all
 * read it, and no other field takes part. Before a gkey is set, an object falls back to identity
 * semantics. No setter validates its value.
 */
package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * The Hibernate base class for managed classes
 */

public abstract class WorkflowProcessInstanceHbr extends HibernatingEntity 
	implements Serializable {

	@Override
	public Serializable getPrimaryKey() {
		// Returns the gkey as the persistence key, so it is null until setWpiGkey is called.
		return getWpiGkey();
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		Object id = this.getWpiGkey();
		// Without a gkey, only the same instance (checked above) is equal, so two unsaved objects
		// with identical fields still differ.
		if (id == null) {
			return false;
		}
		
		// The instanceof test also rejects null, and it accepts any subclass, so two subclass
		// objects with the same gkey are equal.
		if (!(other instanceof WorkflowProcessInstanceHbr)) {
			return false;
		}
		
		WorkflowProcessInstanceHbr that = (WorkflowProcessInstanceHbr) other;
		// Only the gkey is compared, so two records with the gkey 7 are equal even if their
		// process names differ.
		return id.equals(that.getWpiGkey());
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		Object id = this.getWpiGkey();
		// Mirrors equals: the identity hash is used while the gkey is null, and the gkey's hash is
		// used once it is set, so the value changes at that point.
		return (id == null)? System.identityHashCode(this) : id.hashCode();
	}


	private Long wpiGkey;

	/**
	 * @return The entity gkey
	 */
	public Long getWpiGkey() {
		return wpiGkey;
	}

	/**
	 * Set wpiGkey
	 * @param wpiGkey
	 */
	public void setWpiGkey(Long wpiGkey) {
		this.wpiGkey = wpiGkey;
	}

	private Long wpiProcessId;

	public Long getWpiProcessId() {
		return wpiProcessId;
	}

	/**
	 * Set wpiProcessId
	 * @param wpiProcessId
	 */
	public void setWpiProcessId(Long wpiProcessId) {
		this.wpiProcessId = wpiProcessId;
	}

	private String wpiProcessName;

	public String getWpiProcessName() {
		return wpiProcessName;
	}

	/**
	 * Set wpiProcessName
	 * @param wpiProcessName
	 */
	public void setWpiProcessName(String wpiProcessName) {
		this.wpiProcessName = wpiProcessName;
	}

	private Integer wpiSessionId;

	public Integer getWpiSessionId() {
		return wpiSessionId;
	}

	/**
	 * Set wpiSessionId
	 * @param wpiSessionId
	 */
	public void setWpiSessionId(Integer wpiSessionId) {
		this.wpiSessionId = wpiSessionId;
	}

	private String wpiEntityType;

	public String getWpiEntityType() {
		return wpiEntityType;
	}

	/**
	 * Set wpiEntityType
	 * @param wpiEntityType
	 */
	public void setWpiEntityType(String wpiEntityType) {
		this.wpiEntityType = wpiEntityType;
	}

	private Long wpiEntityGkey;

	public Long getWpiEntityGkey() {
		return wpiEntityGkey;
	}

	/**
	 * Set wpiEntityGkey
	 * @param wpiEntityGkey
	 */
	public void setWpiEntityGkey(Long wpiEntityGkey) {
		this.wpiEntityGkey = wpiEntityGkey;
	}

	private String wpiCreator;

	public String getWpiCreator() {
		return wpiCreator;
	}

	/**
	 * Set wpiCreator
	 * @param wpiCreator
	 */
	public void setWpiCreator(String wpiCreator) {
		this.wpiCreator = wpiCreator;
	}

	private Date wpiCreated;

	public Date getWpiCreated() {
		return wpiCreated;
	}

	/**
	 * Set wpiCreated
	 * @param wpiCreated
	 */
	public void setWpiCreated(Date wpiCreated) {
		this.wpiCreated = wpiCreated;
	}

	private String wpiChanger;

	public String getWpiChanger() {
		return wpiChanger;
	}

	/**
	 * Set wpiChanger
	 * @param wpiChanger
	 */
	public void setWpiChanger(String wpiChanger) {
		this.wpiChanger = wpiChanger;
	}

	private Date wpiChanged;

	public Date getWpiChanged() {
		return wpiChanged;
	}

	/**
	 * Set wpiChanged
	 * @param wpiChanged
	 */
	public void setWpiChanged(Date wpiChanged) {
		this.wpiChanged = wpiChanged;
	}

	/**
	 * Reference to the compiled resource that this record belongs to.
	 */
	private CompiledResource wpiCompiledResource;

	public CompiledResource getWpiCompiledResource() {
		return wpiCompiledResource;
	}

	public void setWpiCompiledResource(CompiledResource wpiCompiledResource) {
		this.wpiCompiledResource = wpiCompiledResource;
	}

}
