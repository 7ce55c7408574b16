/*
 * Test helpers for the workflow and rules layer that clear and rebuild its persisted state, load
 * workflows and Groovy code extensions, and inspect or purge running process instances. Deletion
 * follows reference order: process instances go first, then compiled resources, then the links
 * between resource groups and resources, and only then the groups and resources themselves. Status
 * checks all go through the workflowManager bean's lookup by entity type, key and optional process
 * name. Purging aborts each process through that manager and then removes leftover jBPM
 * ProcessInstanceInfo rows through a separate JPA EntityManager. Every member is static and logs
 * through the one class logger.
 */
package com.talbero.workflow.util;

import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.InitializationFailure;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.ResourceGroupLoader;
import com.talbero.workflow.business.api.IJbpmJpaKnowledgeSessionFactory;
import com.talbero.workflow.business.api.IJbpmSessionMarshaller;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.JbpmUtils;
import com.talbero.workflow.extension.WorkflowExtensionTypes;
import com.talbero.workflow.portal.service.WorkflowLifecycleService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.impl.KnowledgeBaseImpl;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessInstance;
import org.jbpm.persistence.processinstance.ProcessInstanceInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declared abstract with only static members, so it is used as a holder of helpers and is not
 * instantiated directly.
 */
public abstract class WorkflowTestUtils {


	/**
	 * Passes false, so system-provided groups and resources are deleted along with everything
	 * else.
	 */
	public static void deleteAllPersistedWorkflowAndRulesArtifacts() {
	  deleteAllPersistedWorkflowAndRulesArtifacts(false);
	}

	/**
	 * The flag narrows only the group and resource deletions to rows not marked system-provided;
	 * process instances and compiled resources are always deleted in full.
	 */
	public static void deleteAllPersistedWorkflowAndRulesArtifacts(boolean inDeleteOnlyNonSysSeeded) {

    // Process instances are deleted before anything else and before the property check, so they
    // are removed even when resource deletion is disabled.
    deleteObjects(QueryUtils.createDomainQuery("WorkflowProcessInstance"));
	  // Boolean.getBoolean reads a JVM system property and is true only when its value equals
	  // "true", ignoring case; any other value or no value lets deletion go ahead.
	  if (Boolean.getBoolean("disableWorkflowResourceCompilation")) {
		  LOGGER.warn("Resource deletion disabled by VM arg [disableWorkflowResourceCompilation=true]");
		  return;
	  }
		// Compiled resources point at their resource group, so they must be gone before the groups
		// are deleted further down.
		deleteObjects(QueryUtils.createDomainQuery("CompiledResource"));

		// Now we can remove all Resources & Resource Group

		// Remove the associations between resource groups and resources first, so that they can be deleted.
		DomainQuery dqRg = QueryUtils.createDomainQuery("ResourceGroup");
		if (inDeleteOnlyNonSysSeeded) {
			dqRg.addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_SYSTEM_PROVIDED, false));
		}
		List<ResourceGroup> groups = (List<ResourceGroup>) HibernateApi.getInstance().findEntitiesByDomainQuery(dqRg);
		// Both sides of the many-to-many link are emptied and saved before any delete, so deleting
		// a group or resource finds no remaining link rows that refer to it.
		for (ResourceGroup group : groups) {
			group.getResgrpResourcesToGroups().clear();
			HibernateApi.getInstance().saveOrUpdate(group);
		}
		DomainQuery dqR = QueryUtils.createDomainQuery("Resource");
		if (inDeleteOnlyNonSysSeeded) {
			dqR.addDqPredicate(PredicateFactory.eq(WorkflowField.RES_SYSTEM_PROVIDED, false));
		}
		List<Resource> resources = (List<Resource>) HibernateApi.getInstance().findEntitiesByDomainQuery(dqR);
		for (Resource resource : resources) {
			resource.getResResourcesToGroups().clear();
			HibernateApi.getInstance().saveOrUpdate(resource);
		}

		// The same query objects are reused, so the system-provided filter that picked which links
		// to clear also picks which rows are deleted.
		deleteObjects(dqRg);
		deleteObjects(dqR);

	}

	/**
	 * Removes all process instances, then for each group deletes every compiled resource whose
	 * version is lower than a version above zero in that group. Example: a group holding versions
	 * 0, 1 and 2 has 0 and 1 selected as older when version 2 is processed, while version 2 never
	 * matches a less-than test on its own number and survives.
	 */
	public static void deleteOldPersistedWorkflowAndRulesArtifacts() {

		// Technically, there should never be more than 1 resource for a given rsrc_group.
		// However, if one calls compileWorkflowsAndRules() multiple times (which is sometimes
		// done in the tests), then you get more than one version!  So for now, always
		// delete all old versions (but *never* delete the newest one!).
		//

		// Obviously we need to delete WPIs that point to the old resource versions.
		Logger.getLogger(WorkflowTestUtils.class.getName()).setLevel(Level.INFO); // allow INFO, but not DEBUG
		deleteObjects(QueryUtils.createDomainQuery("WorkflowProcessInstance"));

		// The initial resources are never cleaned up. So find the most recent versions (version num > 0),
		// and delete all older versions.

		List<CompiledResource> resources =
			HibernateApi.getInstance().findEntitiesByDomainQuery(
					QueryUtils.createDomainQuery("CompiledResource")
							.addDqPredicate(PredicateFactory.gt(WorkflowField.CR_VERSION_NUMBER, 0))
			);

		// Each candidate issues its own query for older versions in its group.
		for (CompiledResource rsr : resources) {

			// Nuke any older than this one
			DomainQuery olderRsrs = QueryUtils.createDomainQuery("CompiledResource")
					.addDqPredicate(PredicateFactory.eq(WorkflowField.CR_RESOURCE_GROUP, rsr.getCrResourceGroup().getPrimaryKey()))
					.addDqPredicate(PredicateFactory.lt(WorkflowField.CR_VERSION_NUMBER, rsr.getCrVersionNumber()));

			List<CompiledResource> olderResources = HibernateApi.getInstance().findEntitiesByDomainQuery(olderRsrs);
			for (CompiledResource olderRsr : olderResources) {

				LOGGER.info("Deleting the old " + olderRsr +
						" - superseded by " + rsr);

				HibernateApi.getInstance().delete(olderRsr);
			}
		}
	}

	/**
	 * Defaults: abort on the first error and skip loading if the service has already initialized.
	 */
	public static void loadSystemProvidedWorkflows() {
		loadSystemProvidedWorkflows(true, false);
	}

	/**
	 * The abort flag can only be passed on when the bean is the concrete WorkflowLifecycleService;
	 * any other ILifecycleService implementation keeps its own setting.
	 */
	public static void loadSystemProvidedWorkflows(boolean inAbortOnError, boolean inForceReload) {
		ILifecycleService workflowLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("workflowLifecycleService");
		if (workflowLifecycleService instanceof WorkflowLifecycleService) {
			((WorkflowLifecycleService) workflowLifecycleService).setAbortOnInitError(inAbortOnError);
		}
		// Skips loading when the service reports it has initialized, unless inForceReload asks for
		// a reload.
		if (workflowLifecycleService.hasInitialized() && !inForceReload) {
			LOGGER.debug("workflow & rules system loader has already initialized ... skipping loading resources....");
		} else {
			LOGGER.debug("loading system provided workflow & rules, " + (inAbortOnError ? "will" : "will not") + " abort on error");
			try {
				// Runs the load in standalone faceless server mode.
				workflowLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
			} catch (InitializationFailure inInitializationFailure) {
				LOGGER.warn("InitializationFailure on loading workflows & rules  : " + inInitializationFailure);
				// The service is marked as not initialized before rethrowing, so a later call will
				// try to load again instead of skipping.
				workflowLifecycleService.setInitialized(false);
				throw inInitializationFailure; // force failure on test run
			}
			workflowLifecycleService.setInitialized(true);
		}

	}

	/**
	 * Removes one trailing ".groovy", matched case-sensitively. Example: "Approve.groovy" gives
	 * "Approve"; "Approve.GROOVY" and "notes.txt" come back unchanged.
	 */
	public static String getExtensionName(String inFileName) {
		String name = inFileName;
		if (name.endsWith(GROOVY_EXTENSION_FILE_SUFFIX)) {
			name = name.substring(0, name.length() - GROOVY_EXTENSION_FILE_SUFFIX.length());
		}
		return name;
	}

	/**
	 * Reads the text through ResourceUtils by the file's path rather than opening the File
	 * directly, and throws FileNotFoundException when no resource is found.
	 */
	public static String getFileContent(File inFile) throws IOException {
		StringBuilder content = new StringBuilder();
		String filePath = inFile.getPath();
		org.springframework.core.io.Resource resource = ResourceUtils.loadResource(filePath);
		if (resource == null) {
			throw new FileNotFoundException("Resource not found at " + filePath);
		}
		// InputStreamReader here uses the platform default charset, and try-with-resources closes
		// both readers even when a read fails.
		try (InputStreamReader stream = new InputStreamReader(resource.getInputStream());
		     BufferedReader in = new BufferedReader(stream)) {
			String str;
			while ((str = in.readLine()) != null) {
				// Every line, the last one included, is followed by '\n', so Windows line endings
				// become '\n' and an empty resource yields an empty string.
				content.append(str).append('\n');
			}
		}

		return content.toString();

	}

	/**
	 * Creates or updates a workflow code extension in Groovy at the user's scope, named after the
	 * file name without its ".groovy" suffix and holding the file's text.
	 */
	public static Extension loadCodeExtension(UserContext inUserContext, String inFileName) throws IOException {
		ScopeCoordinates scopeCoordinate = inUserContext.getScopeCoordinate();
		File workflowTestFile = new File(inFileName);
		Extension workflowExtension = ExtensionTestUtils.createOrUpdateExtensionAndReturnGkey(inUserContext,
				WorkflowExtensionTypes.WORKFLOW_CODE_EXTENSION.getTypeId(),
				ExtensionLanguageEnum.GROOVY,
				getExtensionName(workflowTestFile.getName()),
				getFileContent(workflowTestFile),
				scopeCoordinate);
		// The class name is set to the same value as the extension name, and the file name is set
		// to the last part of the path.
		workflowExtension.setExtClassName(workflowExtension.getExtName());
		workflowExtension.setExtFileName(workflowTestFile.getName());

		return workflowExtension;
	}


	/**
	 * Only the last part of inExtName, minus ".groovy", is used as the name, so a full path to the
	 * script works as well.
	 */
	public static MessageCollector deleteExtension(UserContext inContext, String inExtName) {
		File workflowTestFile = new File(inExtName);
		return ExtensionTestUtils.deleteExtension(inContext, getExtensionName(workflowTestFile.getName()), inContext.getScopeCoordinate());
	}

	/**
	 * Active means the workflow manager's lookup for this entity and optional process name returns
	 * a list that contains inProcessId.
	 */
	public static boolean isProcessActive(@NotNull UserContext inUserContext,
	                @NotNull MessageCollector inMessageCollector,
	                @NotNull Serializable inProcessId,
	                @NotNull String inEntityType,
	                @NotNull Serializable inEntityGkey,
	                @Nullable String inProcessName) {
		List<Serializable> pids = lookupProcessInstance(inUserContext, inMessageCollector, inEntityType, inEntityGkey, inProcessName);
		if (!pids.isEmpty() && pids.contains(inProcessId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Used to simply check if an entity is associated with an active workflow process
	 */
	public static boolean isProcessActive(@NotNull UserContext inUserContext,
	                @NotNull MessageCollector inMessageCollector,
	                @NotNull Serializable inProcessId,
	                @NotNull String inEntityType,
	                Serializable inEntityGkey) {
		// Passes a null process name, so the lookup is not limited by name.
		return isProcessActive(inUserContext, inMessageCollector, inProcessId, inEntityType, inEntityGkey, null);
	}

	/**
	 * Complete here means the lookup finds no instance at all for the entity and name, whatever
	 * the process id.
	 */
	public static boolean isProcessComplete(UserContext inUserContext, MessageCollector inMessageCollector, String inEntitytype, long inGkey, String inName) {
		return lookupProcessInstance(inUserContext, inMessageCollector, inEntitytype, inGkey, inName).isEmpty();
	}

	/**
	 * Complete here means only that this one process id is not among the instances found by the
	 * lookup.
	 */
	public static boolean isProcessComplete(
			UserContext inUserContext,
			MessageCollector inMessageCollector,
			Serializable inProcessId, String inEntitytype, long inGkey, String inName) {
		return !isProcessActive(inUserContext, inMessageCollector, inProcessId, inEntitytype, inGkey, inName);
	}


	/**
	 * Needs the process to be found for the entity and then checks that every name in inEventNames
	 * is among the instance's event types.
	 */
	public static boolean isEventActive(
			UserContext inUserContext,
			MessageCollector inMessageCollector,
			Long inProcessId, String inEntityType, long inEntityGkey, String inProcessName, Set<String> inEventNames) {
		List<Serializable> pids = lookupProcessInstance(inUserContext, inMessageCollector, inEntityType, inEntityGkey, inProcessName);
		if (!pids.isEmpty() && pids.contains(inProcessId)) {
			// An instance id returned by the lookup without a matching WorkflowProcessInstance row
			// counts as not active.
			WorkflowProcessInstance workflowProcessInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(inProcessId);
			if (workflowProcessInstance == null) {
				return false;
			}
			ProcessInstance processInstance = loadProcessInstance(workflowProcessInstance);
			Set<String> eventSet = new HashSet<>();
			eventSet.addAll(Arrays.asList(processInstance.getEventTypes()));
			// This changes the caller's set: every event type the instance has is removed from it.
			// Example: asking for {A, B} when the instance has [A, C] leaves {B} and returns
			// false.
			inEventNames.removeAll(eventSet);
			return inEventNames.isEmpty();
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the knowledge base from the stored compiled bytes, loads the stored session against
	 * it, and then fetches the process from that session; the session cannot be loaded until the
	 * knowledge base exists.
	 */
	public static ProcessInstance loadProcessInstance(@NotNull WorkflowProcessInstance inWorkflowProcessInstance) {
		byte[] base = inWorkflowProcessInstance.getWpiCompiledResource().getCrCompiledResourceData();
		IJbpmSessionMarshaller marshaller = (IJbpmSessionMarshaller) Roastery.getBean("workflowSessionMarshaller");
		KnowledgeBaseImpl knowledgeBase = (KnowledgeBaseImpl) marshaller.unMarshallBase(base);
		IJbpmJpaKnowledgeSessionFactory knowledgeSessionFactory = (IJbpmJpaKnowledgeSessionFactory) Roastery.getBean("jpaKnowledgeSessionFactory");
		StatefulKnowledgeSession statefulKnowledgeSession = knowledgeSessionFactory.loadSession(knowledgeBase, inWorkflowProcessInstance.getWpiSessionId());
		return statefulKnowledgeSession.getProcessInstance(inWorkflowProcessInstance.getWpiProcessId());
	}

	/**
	 * Passes the arguments straight to the workflowManager bean; a null name leaves the process
	 * name open.
	 */
	public static List<Serializable> lookupProcessInstance(
			@NotNull UserContext inUserContext,
			@NotNull MessageCollector inMessageCollector,
			@NotNull String inEntitytype,
			@NotNull Serializable inGkey,
			@Nullable String inName) {
		IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
		return workflowManager.lookupNamedWorkflowInstancesBy(inEntitytype, inGkey, inName);
	}

	/**
	 * Checks jBPM's own process store for this process id.
	 */
	public static boolean isProcessInJbpm(@NotNull Long inProcessId) {
		return JbpmUtils.checkIfProcessInfoExistsFor(inProcessId);
	}

	/**
	 * Checks jBPM's own session store for this session id.
	 */
	public static boolean isSessionInJbpm(@NotNull Integer inSessionId) {
		return JbpmUtils.checkIfSessionInfoExistsFor(inSessionId);
	}

	/**
	 * Purges all active workflows from the engine ... use with caution !
	 */
	public static void purgeAllWorkflows() {
		purgeWorkflows(null);
	}

	/**
	 * Purges active workflows from the engine ... for the supplied list of process IDs,
	 * or if the list is null then for all active workflows in the system.
	 * <p/>
	 * This routine will abort active workflows, however this will NOT always lead to a full clean up of the underlying JBPM
	 * data store tables, hence direct JPA queries are used to perform a more aggressive clean up.
	 *
	 * @param inProcessIds optional list of process ids, if missing then all workflows which exist will be cleaned up.
	 *
	 *                     // TODO - add variant that accepts user context for CA security concerns
	 */
	public static void purgeWorkflows(List<Serializable> inProcessIds) {
		// An empty list returns at once, while null means purge every process, so the two inputs
		// have different meanings.
		if (inProcessIds != null && inProcessIds.isEmpty()) {
			LOGGER.debug("Process list is empty. Not purging workflows.");
			return;
		}

		// Keys are process ids and values are session ids, filled from the WorkflowProcessInstance
		// rows found.
		Map<Long, Integer> processIdsToSessionIds = new HashMap<>();
		Map<Integer, KnowledgeBase> sessionIdsToKbase = new HashMap<>();
		IWorkflowManager wf = ((IWorkflowManager) Roastery.getBean("workflowManager"));

		try {
			DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkflowProcessInstance");
			if (inProcessIds != null) {
				domainQuery.addDqPredicate(PredicateFactory.in(WorkflowField.WPI_PROCESS_ID, inProcessIds));
			}
			// With ids given, only ids that have a WorkflowProcessInstance row get into the map,
			// and only those are aborted below.
			List<WorkflowProcessInstance> workflowInstances = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
			for (WorkflowProcessInstance workflowInstance : workflowInstances) {
				processIdsToSessionIds.put(workflowInstance.getWpiProcessId(), workflowInstance.getWpiSessionId());
				sessionIdsToKbase.put(workflowInstance.getWpiSessionId(), workflowInstance.getWpiCompiledResource().getKnowledgeBase());
			}

		} catch (Exception e) {
			LOGGER.warn("Failure deleting some process instances, possibly becuase they have been deleted already as part of normal workflow termaination (" + e.getLocalizedMessage() + ")");
		}

		for (Map.Entry<Long, Integer> longIntegerEntry : processIdsToSessionIds.entrySet()) {
			// TODO - filter process instances for user context, does the user in the context have permissions ?
			LOGGER.debug("Attempting to abort workflow process : PID = " + longIntegerEntry.getKey() + ", SID = " + longIntegerEntry.getValue());
			try {
				// Only a BizFailure is caught and logged at debug, so one failed abort does not
				// stop the loop; any other exception ends the purge.
				wf.abortProcess(longIntegerEntry.getKey());
				Integer value = longIntegerEntry.getValue();
			} catch (BizFailure bf) {
				// NB - this MAY be because the session has been already cleaned up & the WorkflowInstance attributes no longer point to valid DB records ....
				LOGGER.debug("Failure aborting workflow process for params >> PID = " + longIntegerEntry.getKey() + ", SID = " + longIntegerEntry.getValue() +
				             " ; this MAY be because the session has been already cleaned up & the WorkflowInstance attributes no longer point to valid DB records ....");
			}
		}
		IJbpmJpaKnowledgeSessionFactory jpaKnowledgeSessionFactory = (IJbpmJpaKnowledgeSessionFactory) Roastery.getBean("jpaKnowledgeSessionFactory");
		// A separate EntityManager is opened on jBPM's persistence unit to remove engine rows that
		// aborting may leave behind.
		EntityManager entityManager = jpaKnowledgeSessionFactory.getEntityManagerFactory().createEntityManager();
		Query query;
		if (inProcessIds == null) {
			query = entityManager.createQuery("select p from ProcessInstanceInfo p");
		} else {
			query = entityManager.createQuery(
							"select p from ProcessInstanceInfo p where p.id in (:pids)");
			// The filter uses the process ids found in the map, not the raw input list.
			query.setParameter("pids", processIdsToSessionIds.keySet());
		}
		List<ProcessInstanceInfo> processInstances = (List<ProcessInstanceInfo>) query.getResultList();
		for (ProcessInstanceInfo processInstance : processInstances) {
			try {
				// Each row is removed in its own transaction, so an error rolls back that row
				// alone and the loop carries on.
				entityManager.getTransaction().begin();
				LOGGER.debug("Aborting instance " + processInstance.getId());
				entityManager.remove(processInstance);
				entityManager.getTransaction().commit();
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
				entityManager.getTransaction().rollback();
			}
		}

		entityManager.close();
	}

	/**
	 * Builds a resource that is not system-provided, reading its bytes from the path in
	 * inResourceName; the stored file name is just the last part of that path.
	 */
	public static Resource constructNewResourceWithContentSet(String inResourceName, String inResourceType) {
		Resource resource = new Resource();
		resource.setResName(inResourceName);
		resource.setResType(inResourceType);
		resource.setResSystemProvided(false);
		File resourceFile = new File(inResourceName);
		byte[] resourceContent = ResourceGroupLoader.getFileContent(resourceFile);
		resource.setResContent(resourceContent);
		resource.setResFileName(resourceFile.getName());
		// Flushing straight after the save writes the row before the resource is returned.
		HibernateApi.getInstance().saveOrUpdate(resource);
		HibernateApi.getInstance().flush();
		return resource;
	}

	/**
	 * The group is created by user "test", is not system-provided, and takes inName for two of its
	 * constructor arguments.
	 */
	public static ResourceGroup createResourceGroup(String inName, Long inScopeLevel, @Nullable List<Resource> inResourcesToAssociateWith) {
		String inCreatedByUserId = "test";
		ResourceGroup resourceGroup = new ResourceGroup(inName, inName, false, inCreatedByUserId, inScopeLevel);

		// At any scope level other than global, the group is tied to the entity with the lowest
		// key of that level's type; if none exists the debug message is logged and a null scope
		// key is still set.
		if (!ScopeCoordinates.GLOBAL_LEVEL.equals(inScopeLevel)) {
			String resgrpScopeGkey = getResgrpScopeGkeyForScopeLevel(inScopeLevel);
			if (resgrpScopeGkey == null) {
				LOGGER.debug("There is no entity in db for scope level: " + inScopeLevel);
			}
			resourceGroup.setResgrpScopeGkey(resgrpScopeGkey);
		}

		if (inResourcesToAssociateWith != null) {
			associateResourcesWith(resourceGroup, inResourcesToAssociateWith);
		}
		// The group is saved with its resource links before its resources are compiled.
		HibernateApi.getInstance().save(resourceGroup);
		resourceGroup.compileResources(inCreatedByUserId, true);
		return resourceGroup;
	}

	/**
	 * Always translates with the English locale.
	 */
	public static String getMessage(PropertyKey inKey, Object[] inParms) {
		IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
		MessageTranslator mt = translatorProvider.getMessageTranslator(Locale.ENGLISH);
		return mt.getMessage(inKey, inParms);
	}

	/**
	 * The English text of the scope level's property key is used as the entity name to query.
	 * Sorting by ascending primary key with one result returns the lowest key as a string, or null
	 * when the table has no rows.
	 */
	@Nullable
	protected static String getResgrpScopeGkeyForScopeLevel(@NotNull Long inScopeLevel) {
		//Determine db and key value for scope
		PropertyKey pk1 = ScopeCoordinates.getPropertyKey(inScopeLevel);
		String scopeEntityName = getMessage(pk1, null);
		DomainQuery dq = QueryUtils.createDomainQuery(scopeEntityName);
		dq.addDqOrdering(Ordering.asc(MetafieldId.PRIMARY_KEY));
		dq.setMaxResults(1);
		Serializable[] gkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
		return gkeys.length > 0 ? String.valueOf(gkeys[0]) : null;
	}

	/**
	 * Adds each resource to the group's own set and sets that set back on the group each time.
	 */
	public static void associateResourcesWith(@NotNull ResourceGroup inOutResourceGroup, @NotNull List<Resource> inResources) {
		for (Resource resource : inResources) {
			Set<Resource> set = inOutResourceGroup.getResgrpResourcesToGroups();
			set.add(resource);
			inOutResourceGroup.setResgrpResourcesToGroups(set);
		}
	}


	/**
	 * Loads every matching entity and deletes each one through HibernateApi, with no flush here.
	 */
	public static void deleteObjects(DomainQuery inDomainQuery) {
		List<Object> objects = (List<Object>) HibernateApi.getInstance().findEntitiesByDomainQuery(inDomainQuery);
		for (Object object : objects) {
			HibernateApi.getInstance().delete(object);
		}
	}
	private final static Logger LOGGER = Logger.getLogger(WorkflowTestUtils.class);

	private static final String GROOVY_EXTENSION_FILE_SUFFIX = ".groovy";
}
