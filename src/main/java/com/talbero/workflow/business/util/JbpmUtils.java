/*
 * Starts jBPM process instances on a session that is always disposed afterwards, and builds Drools
 * knowledge bases in three ways: by compiling a resource group's stored contents, by building from
 * named classpath resources, or by unmarshalling bytes. It also reads and deletes persisted
 * SessionInfo and ProcessInstanceInfo rows through entity managers taken from the
 * jpaKnowledgeSessionFactory bean. For a group, each resource is first compiled alone in a
 * throwaway builder, so that every failing resource is reported together before any base is built.
 * Each load and delete call opens its own entity manager and transaction and closes the manager
 * before returning, so callers pass only ids.
 */
package com.talbero.workflow.business.util;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.JbpmKnowledgeBaseFactory;
import com.talbero.workflow.business.JbpmKnowledgeBuilderClasspathFactory;
import com.talbero.workflow.business.api.IJbpmJpaKnowledgeSessionFactory;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowMarshaller;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.conf.MBeansOption;
import org.drools.impl.KnowledgeBaseImpl;
import org.drools.io.ResourceFactory;
import org.drools.persistence.info.SessionInfo;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessInstance;
import org.jbpm.persistence.processinstance.ProcessInstanceInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.config.FieldRetrievingFactoryBean;

/*
JBPM service utilities
 */
public abstract class JbpmUtils {
    // disposes the session after the process has been started
    public static Serializable startProcessInstanceWith(@NotNull StatefulKnowledgeSession inStatefulKnowledgeSession, @NotNull String inProcessName, @NotNull Map<String, Object> inParams) {

        // The finally block disposes the session even when starting throws, so callers must not
        // reuse it; the returned id is null only when startProcess itself returned null.
        ProcessInstance instance = null;
        try {
            instance = innerStartProcess(inStatefulKnowledgeSession, inProcessName, inParams, 1);
        }
        finally {
            inStatefulKnowledgeSession.dispose();
        }
        return instance != null ? instance.getId() : null;
    }

    /**
     * Recurses with inDepth + 1 on each LinkageError and starts at depth 1 from
     * startProcessInstanceWith; any other exception propagates at once without a retry.
     */
    @Nullable
    private static ProcessInstance innerStartProcess(@NotNull StatefulKnowledgeSession inStatefulKnowledgeSession, @NotNull String inProcessName, @NotNull Map<String, Object> inParams, int inDepth) {
        ProcessInstance instance = null;
        try {
            instance = inStatefulKnowledgeSession.startProcess(inProcessName, inParams);
        }
        //catching linkage error, retried up to MAX_RETRIES times
        catch (LinkageError e) {
            // The depth is checked only after a failure: failures at depths 1, 2 and 3 retry, and
            // a failure at depth 4 rethrows, giving at most four attempts.
            if (inDepth > MAX_RETRIES) {
                LOGGER.error("Could not start process due to class loading error. Exceeded retry count " + MAX_RETRIES);
                throw e;
            }
            LOGGER.error("Problem starting process due to class loading error. Trying again " + "count = " + inDepth + " ...");
            instance = innerStartProcess(inStatefulKnowledgeSession, inProcessName, inParams, inDepth + 1);
        }
        return instance;
    }

    //throws BizFailure if any resource of the group fails to compile
    public static KnowledgeBase getKnowledgeBaseFor(ResourceGroup inResourceGroup) {
        // Keyed by resource file name, so two resources with the same file name keep only the
        // later error text.
        Map<String, String> resourceToErrors = new HashMap<String, String>();

        KnowledgeBuilder knowledgeBuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();

        // Sorting by file name fixes the order in which clean resources are added to the shared
        // builder.
        for(Resource resource: getSortedResources(inResourceGroup.getResgrpResourcesToGroups())) {
            org.drools.io.Resource droolsResource = ResourceFactory.newByteArrayResource(resource.getResContent());
            ResourceType droolsResourceType = getDroolsResourceTypeFor(resource);
            // The resource is compiled alone first, so only resources that compile cleanly on
            // their own reach the shared builder.
            String errorMessages = getCompilationErrors(droolsResource, droolsResourceType);
            if (errorMessages != null) {
                LOGGER.info("    " + resource.getResName() + ": " + errorMessages);
                resourceToErrors.put(resource.getResFileName(), errorMessages);
            }
            else {
                LOGGER.info("   " + resource.getResName());

                knowledgeBuilder.add(droolsResource, droolsResourceType);
            }
        }

        // A single failing resource aborts the whole group, even though the clean resources were
        // already added to the builder.
        if (!resourceToErrors.isEmpty()) {
            String formattedErrs = formatErrors(resourceToErrors);
            LOGGER.error("Unable to build knowledge base from resources for group " + inResourceGroup.toString() + ", errors = " + formattedErrs);
            // The group name and the formatted per-file errors become the message arguments, and a
            // second failure built from the same key is passed along with them.
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_PARSE_RESOURCES,
                    BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_PARSE_RESOURCES.getKey()),
                    inResourceGroup.getResgrpName(), formattedErrs);
        }

        // The base is named "knowledgeBase", has MBeans enabled, and receives the packages of
        // every resource that compiled.
        KnowledgeBaseConfiguration config = KnowledgeBaseFactory.newKnowledgeBaseConfiguration();
        config.setOption(MBeansOption.ENABLED);
        KnowledgeBase knowledgeBase = KnowledgeBaseFactory.newKnowledgeBase("knowledgeBase", config);

        knowledgeBase.addKnowledgePackages(knowledgeBuilder.getKnowledgePackages());

        return knowledgeBase;
    }

    // may return null if unMarshallBase returns null
    @Nullable
    public static KnowledgeBase getKnowledgeBaseFor(byte[] inMarshaledKnowledgeBase) {
        // The result is cast to KnowledgeBaseImpl, so a non-null object of another type ends in a
        // ClassCastException rather than null.
        IWorkflowMarshaller marshaller = (IWorkflowMarshaller)Roastery.getBean("workflowSessionMarshaller");
        Serializable ser = marshaller.unMarshallBase(inMarshaledKnowledgeBase);
        return (ser == null) ? null : (KnowledgeBaseImpl)ser;
    }

    // no error handling
    public static byte[] getMarshaledKnowledgeBaseFor(KnowledgeBase inKnowledgeBase) {
        IWorkflowMarshaller marshaller = (IWorkflowMarshaller)Roastery.getBean("workflowSessionMarshaller");
        // A KnowledgeBase that is not a KnowledgeBaseImpl fails the cast before the marshaller is
        // called.
        return marshaller.marshallBase((KnowledgeBaseImpl) inKnowledgeBase);
    }

    /**
     * Returns the first matching row, or null when no row matches or when any exception occurs;
     * the exception is only logged, and the transaction is rolled back.
     */
    public static ProcessInstanceInfo loadProcessInfoFor(Long inProcessInstanceId) {
        ProcessInstanceInfo processInstanceInfo = null;

        IJbpmJpaKnowledgeSessionFactory  jpaKnowledgeSessionFactory = (IJbpmJpaKnowledgeSessionFactory ) Roastery.getBean("jpaKnowledgeSessionFactory");
        EntityManager entityManager = jpaKnowledgeSessionFactory.getEntityManagerFactory().createEntityManager();

        try {
            entityManager.getTransaction().begin();
            // If several rows match the instance id, only the first one returned is used.
            Query query = entityManager.createQuery("select p from ProcessInstanceInfo p where InstanceId = " + inProcessInstanceId);
            List<ProcessInstanceInfo> processInstances = (List<ProcessInstanceInfo>) query.getResultList();
            if (!processInstances.isEmpty()) {
                processInstanceInfo = processInstances.get(0);
            }
            entityManager.getTransaction().commit();
        }
        catch (Exception inException) {
            LOGGER.error("Exception while loading the ProcessInstanceInfo record for the instance id " + inProcessInstanceId + " is : "  + inException.getLocalizedMessage());
            rollbackIfActive(entityManager);
            return processInstanceInfo;
        }
        finally {
            // Runs on every path, including the early return from the catch block, so each call
            // releases its own entity manager.
            entityManager.close();
        }
        return processInstanceInfo;
    }

    /**
     * Mirrors loadProcessInfoFor: the first SessionInfo row with the id, or null when none is
     * found or the query fails.
     */
    public static SessionInfo loadSessionInfoFor(@NotNull Integer inSessionId) {
        SessionInfo sessionInfo = null;

        IJbpmJpaKnowledgeSessionFactory  jpaKnowledgeSessionFactory = (IJbpmJpaKnowledgeSessionFactory ) Roastery.getBean("jpaKnowledgeSessionFactory");
        EntityManager entityManager = jpaKnowledgeSessionFactory.getEntityManagerFactory().createEntityManager();

        try {
            entityManager.getTransaction().begin();
            Query query = entityManager.createQuery("select s from SessionInfo s where id = " + inSessionId);
            List<SessionInfo> sessionInfos = (List<SessionInfo>) query.getResultList();
            if (!sessionInfos.isEmpty()) {
                sessionInfo = sessionInfos.get(0);
            }
            entityManager.getTransaction().commit();
        }
        catch (Exception inException) {
            LOGGER.error("Exception while loading the SessionInfo record for the session id " + inSessionId + " is : "  + inException.getLocalizedMessage());
            rollbackIfActive(entityManager);
            return sessionInfo;
        }
        finally {
            entityManager.close();
        }
        return sessionInfo;
    }

    /**
     * Failures are logged and swallowed, so the caller cannot tell whether a row was deleted; an
     * id with no row simply updates zero rows.
     */
    public static void deleteSessionInfoFor(@NotNull Integer inSessionId) {
        IJbpmJpaKnowledgeSessionFactory  jpaKnowledgeSessionFactory = (IJbpmJpaKnowledgeSessionFactory ) Roastery.getBean("jpaKnowledgeSessionFactory");
        EntityManager entityManager = jpaKnowledgeSessionFactory.getEntityManagerFactory().createEntityManager();

        try {
            entityManager.getTransaction().begin();
            Query query = entityManager.createQuery("delete from SessionInfo where id = " + inSessionId);
            query.executeUpdate();
            entityManager.getTransaction().commit();
        }
         catch (Exception inException) {
            LOGGER.error("Exception while deleting the SessionInfo record for the session id " + inSessionId + " is : "  + inException.getLocalizedMessage());
            rollbackIfActive(entityManager);
        }
        finally {
            entityManager.close();
        }
    }

    /**
     * Rolls back the entity manager's transaction if one is still active, so closing the manager
     * releases its connection.
     */
    public static void rollbackIfActive(@NotNull EntityManager inEntityManager) {
        // JPA's rollback throws IllegalStateException on a transaction that is not active, so the
        // check lets callers use this after a failed begin or commit.
        if (inEntityManager.getTransaction().isActive()) {
            inEntityManager.getTransaction().rollback();
        }
    }

    /**
     * Because the load returns null on errors, a failed query reads the same as a missing row.
     */
    public static boolean checkIfSessionInfoExistsFor(@NotNull Integer inSessionId) {
        SessionInfo sessionInfo = loadSessionInfoFor(inSessionId);
        return (sessionInfo != null);
    }

    public static boolean checkIfProcessInfoExistsFor(Long inProcessInstanceId) {
        ProcessInstanceInfo processInstanceInfo = loadProcessInfoFor(inProcessInstanceId);
        return (processInstanceInfo != null);
    }

    /**
     * Returns true for every state except aborted and completed, including pending, suspended and
     * any unrecognised value; for example, STATE_SUSPENDED gives true.
     */
    public static boolean checkIfProcessInfoExistsAndIsNotCompleteOrAbortedFor(Long inProcessInstanceId) {
        ProcessInstanceInfo processInstanceInfo = loadProcessInfoFor(inProcessInstanceId);
        if (processInstanceInfo == null) {
            LOGGER.debug("No ProcessInstanceInfo record found for instance id " + inProcessInstanceId);
            return false;
        }
        int state = processInstanceInfo.getState();
        switch(state) {
            case ProcessInstance.STATE_ABORTED:
            case ProcessInstance.STATE_COMPLETED:
                LOGGER.debug("ProcessInstanceInfo record found for instance id " + inProcessInstanceId + " is aborted or completed");
                return false;
            default:
                LOGGER.debug("ProcessInstanceInfo record found for instance id " + inProcessInstanceId + " is active : state = " + getJbpmProcessInstanceStateString(state));
                return true;
        }
    }

    @Nullable
    public static String getJbpmProcessInstanceStateString(@NotNull ProcessInstance inProcessInstance) {
        return getJbpmProcessInstanceStateString(inProcessInstance.getState());
    }

    /**
     * Maps the five ProcessInstance state constants to their names and returns null for any other
     * int, which the debug log in the check above prints as "null".
     */
    @Nullable
    public static String getJbpmProcessInstanceStateString(int inState) {
        switch(inState) {
            case ProcessInstance.STATE_ABORTED:
                return "ABORTED";
            case ProcessInstance.STATE_COMPLETED:
                return "COMPLETED";
            case ProcessInstance.STATE_ACTIVE:
                return "ACTIVE";
            case ProcessInstance.STATE_PENDING:
                return "PENDING";
            case ProcessInstance.STATE_SUSPENDED:
                return "SUSPENDED";
            default:
                return null;
        }
    }

    /**
     * createKnowledgeBase using DRL resources found on classpath
     */
    public static KnowledgeBase createKnowledgeBaseFromList(List<String> inResourceList) {
        // Every name is typed as DRL, and duplicate names in the list collapse into one map key.
        Map<String, ResourceType> map = new HashMap<String, ResourceType>();
        for (String resource : inResourceList) {
            map.put(resource, ResourceType.DRL);
        }
        return createKnowledgeBaseFromMap(map);
    }

    /**
     * createKnowledgeBase using resources found on inResources
     */
    public static KnowledgeBase createKnowledgeBaseFrom(IResources inResources) {
        // Each value in the map is a type string resolved by getDroolsResourceTypeFor, so a type
        // that cannot be resolved is stored as null.
        Map<String, ResourceType> mapNameToType = new HashMap<String, ResourceType>();
        Map<String, String> resourcesMap = inResources.getResources();
        Iterator<String> it = resourcesMap.keySet().iterator();
        while(it.hasNext()) {
            String name = it.next();
            mapNameToType.put(name, getDroolsResourceTypeFor(resourcesMap.get(name)));
        }
        return createKnowledgeBaseFromMap(mapNameToType);
    }

    public static KnowledgeBase createKnowledgeBaseFromMap(Map<String, ResourceType> inMap) {
        // The classpath builder factory gets the name-to-type map and is then handed to the base
        // factory, which builds the base when getKnowledgeBase is called.
        JbpmKnowledgeBuilderClasspathFactory builder = new JbpmKnowledgeBuilderClasspathFactory();
        builder.setResources(inMap);
        JbpmKnowledgeBaseFactory knowledgeBaseFactory = new JbpmKnowledgeBaseFactory();
        knowledgeBaseFactory.setKnowledgeBuilderFactory(builder);
        return knowledgeBaseFactory.getKnowledgeBase();
    }

    //----- private utility routines

    private static ResourceType getDroolsResourceTypeFor(Resource inResource) {
        // Resolves the resource's stored type string.
        return getDroolsResourceTypeFor(inResource.getResType());
    }

    @Nullable
    private static ResourceType getDroolsResourceTypeFor(String inType) {
        ResourceType resType = null;

        // Spring's FieldRetrievingFactoryBean reads a static field from its fully qualified name,
        // so "org.drools.builder.ResourceType.DRL" resolves to ResourceType.DRL.
        FieldRetrievingFactoryBean fieldRetrievingFactoryBean = new FieldRetrievingFactoryBean();
        fieldRetrievingFactoryBean.setStaticField(inType);
        try {
            fieldRetrievingFactoryBean.afterPropertiesSet();
            resType = (ResourceType)fieldRetrievingFactoryBean.getObject();
        }
        catch(Exception inEx) {
            // Any failure, whether an unknown field or a value that is not a ResourceType, is
            // logged at debug level only, and null is returned.
            LOGGER.debug("Error determining Drools resource type for " + inType + " : " + inEx.getLocalizedMessage(), inEx);
        }
        return resType;
    }

    private static Resource[] getSortedResources(Set<Resource> inUnsortedResources) {
        // Sorts a copy, leaving the set unchanged; file names compare lexicographically, so
        // "a.bpmn" comes before "b.drl".
        Resource[] arrayOfRes = inUnsortedResources.toArray(new Resource[inUnsortedResources.size()]);

        Arrays.sort(arrayOfRes, new Comparator<Resource>() {
            public int compare(Resource inOne, Resource inTwo) {
                return inOne.getResFileName().compareTo(inTwo.getResFileName());
            }
        });
        return arrayOfRes;
    }

    @Nullable
    private static String getCompilationErrors(org.drools.io.Resource inDroolsResource, ResourceType inDroolsResourceType) {
        // A fresh builder per resource keeps one resource's errors apart from the others and keeps
        // failing content out of the shared builder.
        KnowledgeBuilder knowledgeBuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        knowledgeBuilder.add(inDroolsResource, inDroolsResourceType);
        if (knowledgeBuilder.hasErrors()) {
            return knowledgeBuilder.getErrors().toString();
        }
        return null;
    }

    @NotNull
    private static String formatErrors(Map<String, String> inResourceToErrors) {
        // Each entry becomes "\n[ fileName : errors ]\n", in HashMap iteration order; an empty map
        // yields an empty string.
        StringBuilder sb = new StringBuilder();

        String formatter = "[ %s : %s ]";

        for (String resourceName : inResourceToErrors.keySet()) {
            sb.append("\n");
            sb.append(String.format(formatter, resourceName, inResourceToErrors.get(resourceName)));
            sb.append("\n");
        }

        return sb.toString();
    }

    private static final Logger LOGGER = Logger.getLogger(JbpmUtils.class);
    /**
     * Three retries after the first start attempt, so a process is started at most four times.
     */
    private static final int MAX_RETRIES = 3;

    static {
        // Static initialisers run in textual order, so LOGGER is already assigned here; the level
        // is raised only when INFO is off, so a more verbose level such as DEBUG is kept.
        if (!LOGGER.isInfoEnabled()) {
            LOGGER.setLevel(Level.INFO);
        }
    }
}
