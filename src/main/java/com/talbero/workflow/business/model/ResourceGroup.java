package com.talbero.workflow.business.model;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.IScopeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.EntityScoper;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.ApplicationModuleSettings;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.FuzzyBoolean;
import com.talbero.framework.util.scope.IFlexibleScope;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * <p>An instance of a resource group, used to group resources. Compiling a resource group produces a {@link CompiledResource}.
 *
 * <p>Instances of this class can be either System Provided ({@code isResgrpSystemProvided = true}) or created by a user.
 *
 */

public class ResourceGroup extends ResourceGroupHbr implements IFlexibleScope {
    /**
     * Create a resource group with default settings. System Provided is defaulted to FALSE.
     */
    public ResourceGroup() {
        // Unlike the other constructors, this one leaves the resource mapping set and the scope
        // level unset. The set stays null until assigned, and purge and
        // deleteWithAssociatedArtifacts call clear() on it. getScopeLevel() fails until the level
        // is set.
        setResgrpSystemProvided(Boolean.FALSE);
        setResgrpVersionNumber(0);
        setResgrpCreated(new Date());
    }

    /**
     * Create a resource group with default settings. System Provided is defaulted to FALSE.
     *
     * @param inCreator the creator of the resource group
     */
    public ResourceGroup(String inCreator) {
        setResgrpSystemProvided(Boolean.FALSE);
        setResgrpCreator(inCreator);
        setResgrpVersionNumber(0);
        setResgrpResourcesToGroups(new HashSet<>());
        setResgrpCreated(new Date());
    }

    /**
     * Construct a new ResourceGroup
     *
     * @param inName                   name of the group
     * @param inDescription            a brief description of the group
     * @param inSystemProvided         whether this group is provided and used by the system
     * @param inCreator                the user that created this group
     * @param inScopeCoordinatesLevel  one of the level values defined in {@link ScopeCoordinates}
     */
    public ResourceGroup(String inName, String inDescription, boolean inSystemProvided, String inCreator, Long inScopeCoordinatesLevel) {
        setResgrpResourcesToGroups(new HashSet<>());
        setResgrpName(inName);
        setResgrpDescription(inDescription);
        setResgrpScopeLevel(inScopeCoordinatesLevel);
        setResgrpSystemProvided(inSystemProvided);
        setResgrpCreator(inCreator);
        setResgrpCreated(new Date());
        setResgrpVersionNumber(0);
    }

    /**
     * Create a ResourceGroup. Its description will be the same as its name.
     *
     * @param inName                   name of the group
     * @param inSystemProvided         whether the group is provided and used by the system
     * @param inCreator                the user that created this group
     * @param inScopeCoordinatesLevel  one of the level values defined in {@link ScopeCoordinates}
     */
    public ResourceGroup(String inName, boolean inSystemProvided, String inCreator, Long inScopeCoordinatesLevel) {
        // The description defaults to the name.
        this(inName, inName, inSystemProvided, inCreator, inScopeCoordinatesLevel);
    }

    /**
     * Update this instance's mutable field values.
     *
     * @param inName               new name (must be unique in scope in which it will sit)
     * @param inDescription        new description
     * @param inSystemProvided     whether the group is provided and used by the system
     * @param inChanger            the user modifying this instance
     * @param inScopeCoordinatesLevel the scope coordinates level
     */
    public void updateWith(String inName, String inDescription, boolean inSystemProvided, String inChanger, Long inScopeCoordinatesLevel) {
        // The version number and creator are left as they are; only compileResources increments
        // the version.
        setResgrpName(inName);
        setResgrpDescription(inDescription);
        setResgrpScopeLevel(inScopeCoordinatesLevel);
        setResgrpSystemProvided(inSystemProvided);
        setResgrpChanger(inChanger);
        setResgrpChanged(new Date());
    }

    public Serializable getScopeKey() {
        return getResgrpScopeGkey();
    }

    @NotNull
    public MetafieldId getScopeKeyFieldId() {
        return WorkflowField.RESGRP_SCOPE_GKEY;
    }

    @NotNull
    public MetafieldId getScopeLevelFieldId() {
        return WorkflowField.RESGRP_SCOPE_LEVEL;
    }

    /**
     * Unboxes the stored level, so this throws NullPointerException while the scope level is null.
     * validateChanges and toString both call it.
     */
    public int getScopeLevel() {
        return getResgrpScopeLevel().intValue();
    }

    public Object getScopeLevelName() {
        EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
        return scoper.getScopeEnum(getScopeLevel());
    }

    @Nullable
    public String getScopeName() {

        // An unsaved group has no scope name, and the entity scoper is not consulted for it.
        if (getResgrpGkey() == null) {
            return null;
        }

        EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
        @SuppressWarnings("rawtypes")
        IScopeEnum scopeEnum = scoper.getScopeEnum(getScopeLevel());
        ScopeCoordinates sc = scoper.getScopeCoordinates(scopeEnum, getResgrpScopeGkey());


        return scoper.getScopeNodeEntity(sc).getPathName();
    }

    /**
     * Compile this resource group's resources into a {@link CompiledResource}, without incrementing the version number.
     *
     * @param inUserId the user to stamp this instance with as the changer
     * @return an instance of {@link CompiledResource} that holds the compiled results
     */
    public CompiledResource compileResources(@NotNull String inUserId) {
        return compileResources(inUserId, false);
    }

    /**
     * Compile this resource group's resources into a {@link CompiledResource}. The compiled resource is persisted if this is a new instance,
     * if the version was incremented, or if no compiled resources are persisted for this group yet.
     *
     * @param inUserId           the user to stamp this instance with as the changer
     * @param inIncrementVersion increment the version number of this resource group instance (only applies to an already persisted instance)
     * @return an instance of {@link CompiledResource} that holds the compiled results
     */
    public CompiledResource compileResources(@NotNull String inUserId, boolean inIncrementVersion) {
        boolean versionChanged = false;
        boolean newInstance = getPrimaryKey() == null;
        // For a new instance a requested increment is ignored and the version stays as constructed
        // (0).
        if (!newInstance && inIncrementVersion) { // update version if requested, but only for an update
            int preExistingVersion = getResgrpVersionNumber();
            // For example, version 3 becomes 4, and the change is stamped with inUserId.
            int newVersion = preExistingVersion + 1;
            versionChanged = true;
            setResgrpVersionNumber(newVersion);
            setResgrpChanged(new Date());
            setResgrpChanger(inUserId);

            LOGGER.info("Incremented resource group version from  " + preExistingVersion + " to " + newVersion + " for : " + getResgrpDescription());
        }

        // The group is saved before the compiled resource is built and before its primary key is
        // used to count existing compiled resources below.
        HibernateApi.getInstance().saveOrUpdate(this);

        LOGGER.info("Compiling resource group : " + getResgrpDescription());

        CompiledResource cr;
        try {
            // Any parsing failure is logged and rethrown as a BizFailure. A version increment made
            // above stays on the instance and has already been passed to saveOrUpdate.
            cr = new CompiledResource(this, inUserId);
        } catch (Exception e) {
            LOGGER.error("Error parsing resources for resource group " + this.toString(), e);
            throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_PARSE_RESOURCES, e, "[" + this.toString() + "]");
        }

        // The count query runs only when the group is neither new nor re-versioned. For example,
        // an existing group compiled without increment, with 2 compiled resources stored, gets a
        // CompiledResource back that is not saved.
        if (versionChanged || newInstance || (CompiledResource.getCompiledResourcesCountFor(this.getPrimaryKey()) == 0)) {
            // persist the compiled resource for a new instance, a new version, or a group without any persisted compiled resources
            LOGGER.info("Resource group has no persisted compiled resources, or its version has changed : persisting compiled resources for " +
                    "resource group " + getResgrpDescription() + " : inIncrementVersion = " + inIncrementVersion + " : versionChanged = " +
                    versionChanged + " : newInstance " + newInstance + " : # associated CompiledResource instances = " + CompiledResource
                    .getCompiledResourcesCountFor(this.getPrimaryKey()));

            // Only this branch persists the result; otherwise callers receive an unsaved
            // CompiledResource.
            HibernateApi.getInstance().save(cr);
        }

        return cr;
    }

    /**
     * Ensures that the current instance holds valid values in respective fields. All required fields must be present, and combination of the
     * following must be unique within this class: name, scope level, scope gkey.
     * Note that this method does not check for duplicate resource groups in other scopes.
     *
     * @param inChanges the changes
     * @return a BizViolation, with bad-field context if applicable.
     */
    @Override
    public BizViolation validateChanges(FieldChanges inChanges) {
        // Violations are chained onto the superclass result, so several problems can be returned
        // together.
        BizViolation bv = super.validateChanges(inChanges);

        // make sure that invariant global scope rule is satisfied by a possible combination
        Long scopeLevel = (long) getScopeLevel();
        // Global level requires a null scope gkey; every other level requires a non-null one.
        boolean isBadScope;

        if (ScopeCoordinates.GLOBAL_LEVEL.equals(scopeLevel)) {
            // global scope => scope gkey must be null
            isBadScope = (getResgrpScopeGkey() != null);
        } else {
            // non-global scope => scope gkey must be non-null
            isBadScope = (getResgrpScopeGkey() == null || scopeLevel == null);
        }

        // A gkey that doesn't match the level is reported as a missing required field, and the
        // level range check is then skipped.
        if (isBadScope) {
            bv = BizViolation.createFieldViolation(FrameworkPropertyKeys.CRUD__FIELD_REQUIRED, bv, WorkflowField.RESGRP_SCOPE_GKEY);
        } else if (!ScopeCoordinates.GLOBAL_LEVEL.equals(scopeLevel)) {
            boolean isIllegalScope = false;

                // if global scoping enabled, only global scope allowed
            ApplicationModuleSettings appSettings = (ApplicationModuleSettings) PortalApplicationContext.getBean("appModuleSettings");

            // Only an exact FuzzyBoolean.TRUE forbids non-global levels; any other value falls
            // through to the range check.
            if (appSettings.isGloballyScoped() == FuzzyBoolean.TRUE) {
                isIllegalScope = true;
            } else {
                // Valid non-global levels run from GLOBAL_LEVEL up to the most specific supported
                // scope level, both inclusive.
                EntityScoper scoper = (EntityScoper) Roastery.getBean("entityScoper");
                // out of range
                if (scopeLevel < ScopeCoordinates.GLOBAL_LEVEL || scopeLevel > scoper.getMostSpecificSupportedScopeEnum().getScopeLevel()) {
                    isIllegalScope = true;
                }
            }

            if (isIllegalScope) {
                bv = BizViolation.createFieldViolation(FrameworkPropertyKeys.FAILURE__INVALID_SCOPE_LEVEL, bv, WorkflowField.RESGRP_SCOPE_LEVEL, scopeLevel);
            }
        }

        // duplicate name within the same scope
        MetafieldIdList uniqueFields = new MetafieldIdList();
        // Uniqueness covers scope gkey, level and name together, so one name may repeat in
        // different scopes.
        uniqueFields.add(WorkflowField.RESGRP_SCOPE_GKEY);
        uniqueFields.add(WorkflowField.RESGRP_SCOPE_LEVEL);
        uniqueFields.add(WorkflowField.RESGRP_NAME);

        if (!isUniqueInClass(uniqueFields)) {
            bv = BizViolation.create(WorkflowPropertyKeys.DUPLICATE_RESOURCE_GROUP_WITH_NAME, bv, getResgrpName(), null);
        }

        return bv;
    }

    /**
     * Standard {@link Object#toString()}
     *
     * @return a textual representation of this instance
     */
    @Override
    public String toString() {
        // getScopeName() consults the entity scoper for saved groups, so this string also triggers
        // a scope lookup. It is used in the error logging of compileResources.
        StringBuilder sb = new StringBuilder();

        sb.append("{ ResourceGroup > ");

        sb.append(" : id = ");
        sb.append(getPrimaryKey());

        sb.append(" : system provided ? ");
        sb.append(getResgrpSystemProvided());

        sb.append(" : version = ");
        sb.append(getResgrpVersionNumber());

        sb.append(" : name = ");
        sb.append(getResgrpName());

        sb.append(" : scope level = ");
        sb.append(getScopeLevel());

        sb.append(" : scope name = ");
        sb.append(getScopeName());

        sb.append("}");
        return sb.toString();
    }

    /**
     * Similar to {@link #toString()}, but with underscore delimiters.
     *
     * @return a digest of interesting attributes of an instance, for printing
     */
    public String getDigest() {
        StringBuilder sb = new StringBuilder();

        // Null fields are written as the text "null". For example, name "Ops", version 2, level 3,
        // scope gkey "17" gives "Ops_2_3_17".
        sb.append(getSafeVal(getResgrpName()));
        sb.append("_");

        sb.append(getSafeVal(getResgrpVersionNumber()));
        sb.append("_");

        sb.append(getSafeVal(getResgrpScopeLevel()));
        sb.append("_");

        sb.append(getSafeVal(getResgrpScopeGkey()));

        return sb.toString();
    }

    /**
     * Fetch a system provided resource group by name in global scope.
     *
     * @param inName the name to use during filtering
     * @return the matching group, else null
     */
    @Nullable
    public static ResourceGroup getSystemResourceGroupByName(@NotNull String inName) {
        // Only system-provided groups at global level match, so a user group or a non-global group
        // with the same name is not returned.
        return (ResourceGroup) HibernateApi.getInstance().getUniqueEntityByDomainQuery(QueryUtils.createDomainQuery("ResourceGroup").addDqPredicate(PredicateFactory
                .eq(WorkflowField.RESGRP_NAME, inName)).addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_SYSTEM_PROVIDED, true)).addDqPredicate(PredicateFactory.eq
                (WorkflowField.RESGRP_SCOPE_LEVEL, ScopeCoordinates.GLOBAL_LEVEL)));
    }

    /**
     * Fetch all system provided ResourceGroups in global scope.
     *
     * @return a list of the system provided resource groups
     */
    @Nullable
    public static List<ResourceGroup> getSystemResourceGroups() {
        // Uses the same filters as getSystemResourceGroupByName, without the name.
        return HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ResourceGroup").addDqPredicate(PredicateFactory.eq
                (WorkflowField.RESGRP_SYSTEM_PROVIDED, true)).addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_SCOPE_LEVEL, ScopeCoordinates.GLOBAL_LEVEL)));
    }

    private String getSafeVal(Object inObject) {
        return inObject == null ? "null" : String.valueOf(inObject);
    }

    /**
     * Hard-delete this instance, along with its related compiled resources.
     */
    @Override
    public void purge() {

        // Compiled resources referring to this group are bulk-deleted before the group itself.
        // Workflow process instances are not touched here, unlike in
        // deleteWithAssociatedArtifacts.
        DomainQuery dq = QueryUtils.createDomainQuery("CompiledResource").addDqPredicate(PredicateFactory.eq(WorkflowField.CR_RESOURCE_GROUP,
                getResgrpGkey()));

        HibernateApi.getInstance().deleteByDomainQuery(dq);

        // drop the resource mappings before deleting the group
        getResgrpResourcesToGroups().clear();

        // Saving the emptied mapping set removes the group-to-resource links before super.purge()
        // deletes the row.
        HibernateApi.getInstance().saveOrUpdate(this);

        super.purge();
    }

    /**
     * Delete the resource group and associated artifacts. All mappings to resources will be removed, all persisted CompiledResources will be deleted,
     * and WPIs referring to those compiled resources will be deleted as well. The resources themselves are kept.
     */
    public void deleteWithAssociatedArtifacts() {
        deleteWithAssociatedArtifacts(false);
    }

    /**
     * Delete the resource group and associated artifacts. All mappings to resources will be removed, all persisted CompiledResources will be deleted,
     * and WPIs referring to those compiled resources will be deleted as well.
     *
     * <p>Resources that are also mapped to other resource groups are only removed from this group, never deleted.
     *
     * @param inDeleteResources whether to also delete the underlying mapped resources, as long as they have no other groups beyond this one
     */
    public void deleteWithAssociatedArtifacts(boolean inDeleteResources) {
        // Order matters: WPIs, then this group's mappings, then each resource's back-reference,
        // then compiled resources, then the group, and last the orphaned resources. Each step is
        // flushed before the next relies on it.
        HibernateApi hibernateApi = HibernateApi.getInstance();

        // WPIs referencing compiled resources of this group are deleted first
        deleteAssociatedWorkflowProcessInstances();

        // A copy is taken because the live set is cleared below, yet its resources must still be
        // visited.
        Set<Resource> resourceSet = new HashSet<Resource>();
        resourceSet.addAll(getResgrpResourcesToGroups());

        getResgrpResourcesToGroups().clear();
        hibernateApi.saveOrUpdate(this);
        hibernateApi.flush();

        List<Resource> doNotDelete = new ArrayList<Resource>();
        for (Resource resource : resourceSet) {

            // remove this group from the resource's groups; a resource still mapped to other groups must be kept

            Iterator<ResourceGroup> iter = resource.getResResourcesToGroups().iterator();
            // Groups are matched by primary key. The resource is marked once for every other group
            // it still belongs to; duplicates are harmless since doNotDelete is only queried with
            // contains.
            while (iter.hasNext()) {
                ResourceGroup group = iter.next();
                if (group.getPrimaryKey().equals(getPrimaryKey())) {
                    iter.remove();
                    LOGGER.info("Removing resource group " + group.getDigest() + " from association set for resource " + resource);
                } else {
                    doNotDelete.add(resource); // so we don't delete this later
                }
            }
            hibernateApi.saveOrUpdate(resource);
            hibernateApi.flush();
        }

        // delete the latest and any previous compiled resources associated with this resource group
        List<CompiledResource> compiledResources = getAssociatedCompiledResourceInstances();
        // Both the latest and all earlier versions are deleted, each flushed before the group row
        // goes.
        for (CompiledResource compiledResource : compiledResources) {
            hibernateApi.delete(compiledResource);
            hibernateApi.flush();
        }

        hibernateApi.delete(this);
        hibernateApi.flush();

        // if asked to, delete underlying resources but only if no other groups point to them
        if (inDeleteResources) {
            for (Resource resource : resourceSet) {
                if (!doNotDelete.contains(resource)) {
                    // After the loop above this set is expected to be empty. A resource that still
                    // has mappings is logged and kept.
                    if (!resource.getResResourcesToGroups().isEmpty()) {
                        LOGGER.debug("Unable to delete resource marked for deletion : it has unexpected mappings to resource groups " +
                                resource.getResResourcesToGroups());
                    } else {
                        LOGGER.info("Deleting resource " + resource + " as it's unused by any other resource group");
                        hibernateApi.delete(resource);
                        hibernateApi.flush();
                    }
                }
            }
        }
    }

    /**
     * Fetch all latest and previous compiled resource instances associated with this resource group.
     *
     * @return the list of compiled resources
     */
    public List<CompiledResource> getAssociatedCompiledResourceInstances() {
        return CompiledResource.getCompiledResourcesFor(getPrimaryKey());
    }

    /**
     * Fetch the instance of the compiled resource matching the current (i.e. latest) version known by this instance.
     *
     * @return null if none found
     */
    @Nullable
    public CompiledResource getLatestCompiledResourceInstance() {
        // Looks up the compiled resource whose version equals the group's current version number.
        return CompiledResource.getCompiledResourcesFor(getPrimaryKey(), getResgrpVersionNumber().intValue());
    }

    /**
     * Loads every WPI and, for each one, queries this group's compiled resources again. The cost
     * grows with WPIs times compiled resources.
     */
    private void deleteAssociatedWorkflowProcessInstances() {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkflowProcessInstance");
        dq.setRequireTotalCount(false);
        // Scoping is disabled so that WPIs in any scope are matched, not only those visible in the
        // current scope.
        dq.setScopingEnabled(false);
        List<WorkflowProcessInstance> wpis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        for (WorkflowProcessInstance wpi : wpis) {
            for (CompiledResource cr : getAssociatedCompiledResourceInstances()) {
                if (wpi.getWpiCompiledResource().getPrimaryKey().equals(cr.getPrimaryKey())) {
                    // the WPI uses a compiled resource that is about to be deleted
                    LOGGER.debug("Deleting WPI " + wpi.toString() + " (last updated on " + wpi.getWpiChanged() + ") as it refers to compiled resource " + cr
                            .toString() + " which will be deleted");
                    HibernateApi.getInstance().delete(wpi);
                    HibernateApi.getInstance().flush();
                }
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ResourceGroup.class);

    static {
        // make sure INFO messages of this class are logged
        if (!LOGGER.isInfoEnabled()) {
            // This forces INFO on this logger even when configuration sets a coarser level, so
            // compile and delete messages always appear.
            LOGGER.setLevel(Level.INFO);
        }
    }
}
