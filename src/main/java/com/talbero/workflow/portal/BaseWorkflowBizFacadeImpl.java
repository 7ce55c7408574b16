/*
 * Abstract portal facade that turns workflow requests into calls on the "workflowManager" bean
 * fetched from Roastery, first loading ResourceGroup and Resource entities by primary key through
 * HibernateApi. Create paths build a new entity from the user id and apply the caller's
 * FieldChanges; update paths load the entity and apply the changes the same way, then the manager
 * saves, updates, deletes or recompiles group membership. Several methods catch BizFailure and
 * record it on the MessageCollector instead of throwing, returning an empty list or false as
 * fallback, while the group create, update and compile methods let it propagate. Subclasses add
 * the process-level operations.
 */
package com.talbero.workflow.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overrides methods in IWorkflowBizFacade with actual implementations
 * 
 * 
 */
@SuppressWarnings("CloneableClassWithoutClone")
public abstract class BaseWorkflowBizFacadeImpl extends BaseWorkflowAndBusinessRuleBizFacadeImpl implements IWorkflowBizFacade {

  /**
   * A null key means create, otherwise the key selects the group to update. No BizFailure is
   * caught in this method, so a failure from loading or the manager reaches the caller instead of
   * the collector.
   */
  public void createOrUpdateResourceGroup(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                          @Nullable Serializable inEntityGkey, FieldChanges inOutFieldChanges) {

    HibernateApi hibernateApi = HibernateApi.getInstance();
    // The manager bean is looked up by name on each call rather than held in a field, as in every
    // method of this class.
    IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");

    ResourceGroup group = null;

    //Create
    if (inEntityGkey == null) {

      group = new ResourceGroup(inUserContext.getUserId());
      group.applyFieldChanges(inOutFieldChanges);
      workflowManager.saveResourceGroup(group);

      // If a RESGRP_RESOURCES_TO_GROUPS field change is present then compile the group's resources
      if (inOutFieldChanges.getFieldChange(WorkflowField.RESGRP_RESOURCES_TO_GROUPS) != null &&
          inOutFieldChanges.getFieldChange(WorkflowField.RESGRP_RESOURCES_TO_GROUPS).getNewValue() != null) {
        // Compilation runs only when the membership field change is present and carries a non-null
        // new value; a group created without that change is saved without its resources being
        // compiled here.
        workflowManager.compileResourcesFor(group, inUserContext.getUserId());
      }
    } else {
      //Update
      group = (ResourceGroup) hibernateApi.load(ResourceGroup.class, inEntityGkey);
      // Only the update path stamps the changer and change time here; the create path passes the
      // user id into the ResourceGroup constructor instead.
      group.setResgrpChanger(inUserContext.getUserId());
      group.setResgrpChanged(new Date());
      group.applyFieldChanges(inOutFieldChanges);

      // The update call receives the user id, as compileResourcesFor does, while saveResourceGroup
      // on the create path takes only the group.
      workflowManager.updateResourceGroup(group, inUserContext.getUserId());
    }
  }

  /**
   * Groups are handled one at a time in array order: each is reloaded, stamped and recompiled
   * before the next is loaded. An empty array does nothing; an exception from any load or compile
   * stops the loop, after groups earlier in the array have already been passed to the manager.
   */
  public void compileResourceGroupResources(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                            @NotNull Serializable[] inResourceGroupPrimaryKeys) {

    HibernateApi hibernateApi = HibernateApi.getInstance();
    IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
    ResourceGroup group = null;

    for (final Serializable gkey : inResourceGroupPrimaryKeys) {
      group = (ResourceGroup) hibernateApi.load(ResourceGroup.class, gkey);
      group.setResgrpChanger(inUserContext.getUserId());
      group.setResgrpChanged(new Date());

      workflowManager.compileResourcesFor(group, inUserContext.getUserId());
    }
  }

  /**
   * Both branches end in the same updateResourceAndRelatedGroupVersions call, so the manager
   * handles new and existing resources alike. Unlike the group update, no changer or change time
   * is set here. A BizFailure from loading, applying changes or the manager is recorded on the
   * collector and not rethrown, so callers learn of it only from the collector.
   */
  public void createOrUpdateResource(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                      @Nullable Serializable inEntityGkey, FieldChanges inOutFieldChanges) {

    HibernateApi hibernateApi = HibernateApi.getInstance();
    IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
    Resource resource = null;
    try {
      //Create
      if (inEntityGkey == null) {
        resource = new Resource(inUserContext.getUserId());
        resource.applyFieldChanges(inOutFieldChanges);
      } else {//Update
        resource = ((Resource) hibernateApi.load(Resource.class, inEntityGkey));
        resource.applyFieldChanges(inOutFieldChanges);
      }

      workflowManager.updateResourceAndRelatedGroupVersions(resource);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
    }
  }


  /**
   * Every key is cast to Long, so keys must be Long values. All resources are loaded and stamped
   * before a single delete call, so a BizFailure while loading one key means none of them reach
   * the manager.
   */
  public void deleteResourceAndUpdateRelatedGroupVersions(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                Serializable[] inPrimaryKeys) {

    List<Resource> resources = new ArrayList<Resource>();
    try {

      for (ListIterator it = Arrays.asList(inPrimaryKeys).listIterator(); it.hasNext(); ) {
        HibernateApi hibernateApi = HibernateApi.getInstance();
        Resource res = (Resource) hibernateApi.load(Resource.class, (Long) it.next());
        resources.add(res);

        res.setResChanger(inUserContext.getUserId());
        res.setResChanged(new Date());
      }

      IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
      workflowManager.deleteResourceAndUpdateRelatedGroupVersions(resources);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
    }
  }

  /**
   * Follows the same load-all-then-delete pattern as resource deletion, also requiring Long keys,
   * but the groups are not stamped with a changer or change time first.
   */
  public void deleteResourceGroup(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                Serializable[] inPrimaryKeys) {

    List<ResourceGroup> resourceGroups = new ArrayList<ResourceGroup>();
    try {

      for (ListIterator it = Arrays.asList(inPrimaryKeys).listIterator(); it.hasNext(); ) {
        HibernateApi hibernateApi = HibernateApi.getInstance();
        ResourceGroup res = (ResourceGroup) hibernateApi.load(ResourceGroup.class, (Long) it.next());
        resourceGroups.add(res);
      }

      IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
      workflowManager.deleteResourceGroups(resourceGroups);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
    }
  }

  @NotNull
  public List<Serializable> lookupActiveWorkflowInstancesBy(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                            @NotNull String inEntityType, @NotNull Serializable inGkey) {
    try {
      IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
      return workflowManager.lookupActiveWorkflowInstancesBy(inEntityType, inGkey);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
      return new ArrayList<Serializable>();
    }
  }

  /**
   * The process name narrows the lookup; failure handling matches lookupActiveWorkflowInstancesBy.
   */
  @NotNull
  public List<Serializable> lookupNamedWorkflowInstancesBy(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                           @NotNull String inEntityType, @NotNull Serializable inGkey, String inProcessName) {
    try {
      IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
      return workflowManager.lookupNamedWorkflowInstancesBy(inEntityType, inGkey, inProcessName);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
      return new ArrayList<Serializable>();
    }
  }

  /**
   * A BizFailure yields false, the same value as a negative answer from the manager, so the
   * collector shows which one occurred.
   */
  public Boolean verifyWorkflowProcessesAreActive(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                  @NotNull List<Long> inProcessIds) {
    try {
      IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
      return workflowManager.verifyWorkflowProcessesAreActive(inProcessIds);
    } catch (BizFailure bf) {
      inMessageCollector.registerExceptions(bf);
      return false;
    }
  }

  /**
   * Defined as the negation of the active check, so a failure there flips too: the manager throws
   * BizFailure, the active check returns false, and this method returns true.
   */
  public Boolean verifyWorkflowProcessesAreComplete(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                    @NotNull List<Long> inProcessIds) {
    return !verifyWorkflowProcessesAreActive(inUserContext, inMessageCollector, inProcessIds);
  }

  /**
   * Delegates to a static query on WorkflowProcessInstance without catching BizFailure.
   */
  public Boolean isProcessInstanceSuperseded(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inEntityType, @NotNull Serializable inEntityGkey, @NotNull Serializable inProcessId) {

    return WorkflowProcessInstance.isProcessInstanceSupersededForProcessId(inEntityType, inEntityGkey, inProcessId);
  }

}
