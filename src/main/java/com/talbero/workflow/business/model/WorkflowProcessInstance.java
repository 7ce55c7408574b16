package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.scope.IGlobalScope;
import com.talbero.workflow.WorkflowCompoundField;
import com.talbero.workflow.WorkflowField;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the relationship between the workflow process instance id and the owning entity gkey.
 */
public class WorkflowProcessInstance extends WorkflowProcessInstanceHbr implements IGlobalScope {

	public WorkflowProcessInstance() {
	}

	/**
	 * Requires a CompiledResource row with the given gkey. The creator is always the system user's
	 * id, not the caller's.
	 */
	public WorkflowProcessInstance(@NotNull Long inProcessId,
								   @NotNull Integer inSessionId,
								   @NotNull String inProcessName,
								   @NotNull Long inEntityGkey,
								   @NotNull String inEntityType,
								   @NotNull Long inCompiledResourceGkey) {
		setWpiProcessId(inProcessId);
		setWpiSessionId(inSessionId);
		setWpiProcessName(inProcessName);
		setWpiEntityGkey(inEntityGkey);
		setWpiEntityType(inEntityType);
		setWpiCreator(UserContextUtils.getSystemUserContext().getUserId());
		setWpiCreated(new Date());
    // The assert runs only when assertions are enabled; otherwise whatever load returns is stored
    // as is.
    CompiledResource cr = (CompiledResource) HibernateApi.getInstance().load(CompiledResource.class, inCompiledResourceGkey);
    assert(cr != null);
    setWpiCompiledResource(cr);
  }
  
	@Override
	public String toString() {
		return "WorkflowProcessInstance[" + getWpiProcessId() + ":" + getWpiProcessName() + "]";
	}
	
	/**
	 * Returns null when no instance has this process id, which
	 * isProcessInstanceSupersededForProcessId relies on.
	 */
	public static WorkflowProcessInstance getWorkflowProcessInstanceByProcessId(Serializable inProcessId) {
		DomainQuery dq = getWorkflowProcessInstanceBaseDomainQuery();
		dq.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_PROCESS_ID, inProcessId));
		return (WorkflowProcessInstance) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
	}

	/**
	 * For "a.b.Shipment", "Unit", 42 this gives "Shipment(Unit[42])". A name without a dot is kept
	 * whole because lastIndexOf returns -1 and the substring starts at 0. A null process name
	 * throws NullPointerException.
	 */
	public static String makeWorkflowProcessInstanceName(String inProcessName, 
		String inOwningEntityType, Long inOwningEntityGkey) {
		String shortProcessName = inProcessName.substring(inProcessName.lastIndexOf('.') + 1);

		return shortProcessName + '(' + inOwningEntityType + '[' + inOwningEntityGkey + "])";
	}

	/**
	 * Return the **descending** order list by the gkey for the given entity and its gkey.
	 * @param inEntityType
	 * @param inEntityGkey
	 * @return
	 */


	public static List<WorkflowProcessInstance> findByEntityTypeEntityGkeyOrderByGkeyDesc(@NotNull String inEntityType, @NotNull Serializable inEntityGkey) {
		DomainQuery dq = getWorkflowProcessInstanceBaseDomainQuery();
		dq.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, inEntityType))
			.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_GKEY, inEntityGkey))
			.addDqOrdering(Ordering.desc(WorkflowField.WPI_GKEY));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Whether there is a WPI record for the given entity & gkey whose gkey is greater than the given wpi gkey.
	 * @param inEntityType
	 * @param inEntityGkey
	 * @param inWpiGkey
	 * @return
	 */
	public static boolean isProcessInstanceSuperseded(@NotNull String inEntityType, @NotNull Serializable inEntityGkey, @NotNull Serializable inWpiGkey) {
		DomainQuery dq = getWorkflowProcessInstanceBaseDomainQuery();
		dq.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, inEntityType))
				.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_GKEY, inEntityGkey))
				.addDqPredicate(PredicateFactory.gt(WorkflowField.WPI_GKEY, inWpiGkey))
				.addDqOrdering(Ordering.desc(WorkflowField.WPI_GKEY));
		return HibernateApi.getInstance().existsByDomainQuery(dq);
	}

	/**
	 * Same as isProcessInstanceSuperseded, looking up the WPI gkey by the given process id.
	 * Fails if no WPI exists for the process id.
	 * @param inEntityType
	 * @param inEntityGkey
	 * @param inProcessId
	 * @return
	 */
	public static boolean isProcessInstanceSupersededForProcessId(@NotNull String inEntityType, @NotNull Serializable inEntityGkey, @NotNull Serializable inProcessId) {
		// Throws BizFailure, rather than returning false, when the process id is unknown.
		final WorkflowProcessInstance workflowProcessInstance = getWorkflowProcessInstanceByProcessId(inProcessId);
		if (workflowProcessInstance == null) {
			throw BizFailure.create("No WorkflowProcessInstance found for process id " + inProcessId);
		}
		return isProcessInstanceSuperseded(inEntityType, inEntityGkey, workflowProcessInstance.getWpiGkey());
	}


	/**
	 * Return the latest WorkflowProcessInstance with the given resource group, entity type and entity gkey.
	 * If nothing is matched, return null.
	 * The list is ordered by the gkey desc and the first one is returned.
	 * @param inResourceGroup
	 * @param inEntityType
	 * @param inEntityGkey
	 * @return
	 */
	public static WorkflowProcessInstance getLatestForResourceGroupEntityAndGkey(@NotNull ResourceGroup inResourceGroup, @NotNull String inEntityType, @NotNull Serializable inEntityGkey) {
		// Built without the base query, so scoping and the total-count flag keep their defaults
		// here, unlike the other finders.
		DomainQuery dq = QueryUtils.createDomainQuery(WorkflowProcessInstance.class.getSimpleName())
			.addDqPredicate(PredicateFactory.eq(WorkflowCompoundField.WPI_RESOURCE_GROUP, inResourceGroup.getResgrpGkey()))
			.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, inEntityType))
			.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_GKEY, inEntityGkey))
			.addDqOrdering(Ordering.desc(WorkflowField.WPI_GKEY));
		// Loads every match and keeps only the first, the one with the highest gkey.
		List<WorkflowProcessInstance> wpis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		if (wpis.isEmpty()) {
			return null;
		}
		return wpis.get(0);
	}

	public static List<WorkflowProcessInstance> findByEntityTypeEntityGkeyProcessNameOrderByGkeyDesc(@NotNull String inEntityType, @NotNull Serializable inEntityGkey, @NotNull String inProcessName) {
		DomainQuery dq = getWorkflowProcessInstanceBaseDomainQuery();
		dq.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_TYPE, inEntityType))
			.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_ENTITY_GKEY, inEntityGkey))
			.addDqPredicate(PredicateFactory.eq(WorkflowField.WPI_PROCESS_NAME, inProcessName))
			.addDqOrdering(Ordering.desc(WorkflowField.WPI_GKEY));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	private static DomainQuery getWorkflowProcessInstanceBaseDomainQuery() {
		DomainQuery dq = QueryUtils.createDomainQuery(WorkflowProcessInstance.class.getSimpleName());
		// Callers only read rows, so no total count is computed.
		dq.setRequireTotalCount(false);
		// Scoping is off so lookups by process id or entity find instances in any scope.
		dq.setScopingEnabled(false);
		return dq;
	}

}
