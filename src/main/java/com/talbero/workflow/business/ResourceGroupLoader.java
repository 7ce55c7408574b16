package com.talbero.workflow.business;

import com.google.common.io.ByteStreams;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.util.JbpmUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.jetbrains.annotations.NotNull;

/**
 * Loads ResourceGroups and their resources into persistent storage.
 *
 */
public class ResourceGroupLoader {
    private static final Logger LOGGER = Logger.getLogger(ResourceGroupLoader.class);
    /**
     * Block size for reading resource files; the read buffer grows by one block for each block
     * that comes back full.
     */
    private static final int ARRAY_SIZE = 4096;

    static {
        // Raises only this class's logger, and only when INFO is not already enabled, so a more
        // verbose level set elsewhere is kept.
        if (!LOGGER.isInfoEnabled()) {
            //Make sure the resource group loading is logged at least at INFO level
            LOGGER.setLevel(Level.INFO);
        }

    }

    /**
     * Based on an incoming IResources rpc object, loads up a ResourceGroup, both itself, and all the resources that reside in it.
     * Discerns between new resources, updated resources (the file content was different) or unchanged resources.
     *
     * @param inUserContext user context, used for the version userId
     * @param inResources   RPC object encompassing a collection of resources, and the resource group to be created.
     * @return created resource group
     */
    public ResourceGroup saveResourceGroup(@NotNull UserContext inUserContext, @NotNull IResources inResources) {
        //Search for a Resource Group with this name; if none is found, create it.
        //We should only be finding one Resource Group since the name is unique
        DomainQuery domainQuery = QueryUtils.createDomainQuery(ResourceGroup.class.getSimpleName());
        // Group names are expected to be unique; if several match, the first one is used and a
        // warning is logged.
        final List<ResourceGroup> resourceGroups =
                HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery.addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_NAME, inResources.getResourceGroupName())));

        // A missing description falls back to the group name, and the description check below
        // calls equals on this value.
        String desc = (inResources.getDescription() == null) ? inResources.getResourceGroupName() : inResources.getDescription();


        final ResourceGroup group;

        // A new group has no primary key yet, which later selects a first compile instead of a
        // version increment.
        if (resourceGroups.isEmpty()) {
            //First time the resource group has been found.
            group = new ResourceGroup(inResources.getResourceGroupName(), desc, true,  inUserContext.getUserId(), ScopeCoordinates.GLOBAL_LEVEL);
        } else {
            if (resourceGroups.size() > 1) {
                LOGGER.warn("Found more than one resource group with the name " + inResources.getResourceGroupName());
            }
            group = resourceGroups.get(0);

            //if the desc(s) of the resource group match up, no need to update anything
            if (!desc.equals(group.getResgrpDescription())) {
                LOGGER.debug("Updating ResourceGroup " + group.getDigest() + " with name & desc of " + inResources.getResourceGroupName() + " : " + inResources.getDescription());
                group.updateWith(inResources.getResourceGroupName(), desc, true, inUserContext.getUserId(), ScopeCoordinates.GLOBAL_LEVEL);
            }
        }

        final Map<Resource, byte[]> resourceToCandidateContentReplacements = getResourceToCandidateContentReplacements(inResources, inUserContext);
        saveResourceGroupWith(group, resourceToCandidateContentReplacements, inUserContext);


        return group;
    }

    /**
     * Replaces the group's resource set with the map's keys and saves each resource. The group's
     * version goes up (with a recompile) only if it was saved before and some resource's content
     * changed, here or earlier through another group on this loader. Any exception is logged and
     * rethrown.
     */
    public void saveResourceGroupWith(@NotNull ResourceGroup inGroup, @NotNull Map<Resource, byte[]> inResourceToCandidateContentReplacements, @NotNull UserContext inUserContext) {
        IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");

        final Set<Resource> groupSet = new HashSet<Resource>();
        // Previous membership is discarded: a resource missing from the map, or mapped to null
        // content, is left out of the group.
        inGroup.setResgrpResourcesToGroups(groupSet);
        boolean incrementGroupVersion = false;
        for (final Resource candidateResourceToUpdate : inResourceToCandidateContentReplacements.keySet()) {
            final byte[] candidateContentReplacement = inResourceToCandidateContentReplacements.get(candidateResourceToUpdate);
            if ((candidateResourceToUpdate == null) || (candidateContentReplacement == null)) {
                continue;
            }

            // Compares bytes; a resource with no stored content never equals the new content, so
            // it counts as changed.
            if (!Arrays.equals(candidateResourceToUpdate.getResContent(), candidateContentReplacement)) {
                // The key is recorded so other groups sharing this resource also get a new
                // version, even though its content will then compare equal.
                if (!_gkeysOfResourcesUpdatedAcrossAllGroups.contains(candidateResourceToUpdate.getPrimaryKey())){
                    _gkeysOfResourcesUpdatedAcrossAllGroups.add(candidateResourceToUpdate.getPrimaryKey());
                }
                LOGGER.debug("The content for Resource " + candidateResourceToUpdate.getResFileName() + " which is part of ResourceGroup " + inGroup.toString() + " has changed according to bye comparisons, updating persistent storage with the new content & incrementing the ResourceGroup version (which will also lead to a recompile)");
                candidateResourceToUpdate.setResContent(candidateContentReplacement);
                // A group without a primary key has never been saved; it is compiled for the first
                // time below instead.
                if (!incrementGroupVersion && (inGroup.getPrimaryKey() != null)) {
                    //The resource group has been saved before, so it needs a new version with recompiled resources
                    incrementGroupVersion = true;
                }
            } else if (_gkeysOfResourcesUpdatedAcrossAllGroups.contains(candidateResourceToUpdate.getPrimaryKey())) {
                //The resource was already updated while loading another resource group it is mapped to
                LOGGER.debug("The content for Resource " + candidateResourceToUpdate.getResFileName() + " which is part of ResourceGroup " + inGroup.toString() + " was updated previously because it is also mapped to another ResourceGroup, and  this ResourceGroup now also need to be updated - incrementing the ResourceGroup version (which will also lead to a recompile)");
                if (!incrementGroupVersion && (inGroup.getPrimaryKey() != null)) {
                    incrementGroupVersion = true;
                }
            } else {
                LOGGER.debug("The content for Resource " + candidateResourceToUpdate.getResFileName() + " which is part of ResourceGroup " + inGroup.toString() + " has not changed according to byte comparisons, nothing will be updated");
            }

            // Saved in every branch: new resources must be persisted, and updateWith may have
            // changed existing ones.
            HibernateApi.getInstance().saveOrUpdate(candidateResourceToUpdate);
            // A new resource was recorded above before it had a key; it is recorded again under
            // the key the save gave it.
            if (_gkeysOfResourcesUpdatedAcrossAllGroups.remove(null)) {
                _gkeysOfResourcesUpdatedAcrossAllGroups.add(candidateResourceToUpdate.getPrimaryKey());
            }
            groupSet.add(candidateResourceToUpdate);
        }

        // Only a brand-new group compiled through the workflow manager skips the knowledge-base
        // check.
        boolean needToVerifyCompiledResourcesProduceValidKnowledgeBase = true;

        try {
            if (incrementGroupVersion) {
                inGroup.compileResources(inUserContext.getUserId(), true);
            } else if (inGroup.getPrimaryKey() == null) {
                needToVerifyCompiledResourcesProduceValidKnowledgeBase = false;
                workflowManager.compileResourcesFor(inGroup, inUserContext.getUserId());
            } else {
                // An unchanged, already saved group only needs its description and resource set
                // written.
                HibernateApi.getInstance().update(inGroup);
            }

            // Writes the compile and membership changes before the latest compiled resource is
            // read back.
            HibernateApi.getInstance().flush();

            if (needToVerifyCompiledResourcesProduceValidKnowledgeBase) {
                LOGGER.debug("Validating that " + inGroup.getResgrpDescription() + " has a valid compiled resources content that can bede-serialized to a Drools Knowledge Base");
                // A missing compiled resource, or data that yields no knowledge base, both lead to
                // the recompile below.
                CompiledResource compiledResource = inGroup.getLatestCompiledResourceInstance();
                KnowledgeBase kb = null;
                if (compiledResource != null) {
                    kb = JbpmUtils.getKnowledgeBaseFor(compiledResource.getCrCompiledResourceData());
                }
                if (kb == null) {
                    //No usable knowledge base: recompile, which also increments the ResourceGroup version
                    CompiledResource newCompiledResource = inGroup.compileResources(inUserContext.getUserId(), true);
                    // Checked only when assertions are enabled with -ea.
                    assert newCompiledResource.getKnowledgeBase() != null;
                    LOGGER.debug(inGroup.getResgrpDescription() + " had invalid compiled resources and they were re-compiled to produce this  Drools Knowledge Base : " + newCompiledResource.getKnowledgeBase() + " from this new compiled resources : " + newCompiledResource.toString() + " ; this resulted in a version increase on the ResourceGroup");
                    HibernateApi.getInstance().flush();
                }
            }
            CompiledResource cres = inGroup.getLatestCompiledResourceInstance();
            if (cres != null) {
                // The cache entry is given a built knowledge base when the compiled resource lacks
                // one.
                if (cres.getKnowledgeBase() == null) {
                    LOGGER.info("populating knowledge base for " + cres.getCrResourceGroup().getResgrpName());
                    cres.setKnowledgeBase(JbpmUtils.getKnowledgeBaseFor(inGroup));
                }
                // Runs on every path that has a compiled resource, including unchanged groups, so
                // the cache matches storage.
                IJbpmCompiledResourcesCacheManager cacheManager = (IJbpmCompiledResourcesCacheManager) Roastery.getBean("compiledResourcesCacheManager");
                cacheManager.put(inGroup, cres);
            }
        } catch (Exception e) {
            // The log records whether a version increment was under way; the exception is then
            // rethrown unchanged.
            LOGGER.error("Error processing resource group " + inGroup.toString() + " or compiled resources "
                    + "  during system load for resource group ; skipping processing of this resource group ; was resource group version # being incremented ?" + incrementGroupVersion + " ; exception messages = " + e.getLocalizedMessage());
            throw e;
        }

    }

    /**
     * Builds one Resource per entry: the key is the file path and resource name, and the value is
     * its type. The first resource found with that name is reused and updated; otherwise a new one
     * is created. Content is read from the path, and an unreadable file yields null content.
     */
    private Map<Resource, byte[]> getResourceToCandidateContentReplacements(@NotNull IResources inResources, @NotNull UserContext inUserContext) {
        Map<String, String> systemResourcesFilenameToTypeMappings = inResources.getResources();
        Map<Resource, byte[]> resultMappings = new HashMap<Resource, byte[]>();
        for (Map.Entry<String, String> resourceEntry : systemResourcesFilenameToTypeMappings.entrySet()) {
            String name = resourceEntry.getKey();
            String type = resourceEntry.getValue();

            // Let's search for a Resource with this name
            DomainQuery domainQuery = QueryUtils.createDomainQuery(Resource.class.getSimpleName());
            final List<Resource> resources = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery.addDqPredicate(PredicateFactory.eq(WorkflowField.RES_NAME, name)));

            // The File is used only for its path and its last name segment, which becomes the
            // resource's file name.
            final File resourceFile = new File(name);
            final byte[] newlyReadResourceContent = getFileContent(resourceFile);

            final Resource resource;
            if (resources.isEmpty()) {
                // Not found, create new Resource
                resource = new Resource(name, resourceFile.getName(), type, true, inUserContext.getUserId());
            } else {
                resource = resources.get(0);
                resource.updateWith(name, resourceFile.getName(), type, true, inUserContext.getUserId());
            }

            resultMappings.put(resource, newlyReadResourceContent);
        }
        return resultMappings;
    }

    /**
     * Reads the whole resource in 4096-byte blocks. When each read fills its block, a 10000-byte
     * file reads 4096 (buffer 8192), then 4096 (buffer 12288), then 1808, and is trimmed to 8192 +
     * 1808 = 10000. An empty file gives a zero-length array, a file that cannot be read gives null,
     * and a failure to close gives a single zero byte.
     */
    public static byte[] getFileContent(@NotNull File inFile) {
        InputStream stream = null;
        byte[] bytes = new byte[ARRAY_SIZE];
        try {
            String filePath = inFile.getPath();
            LOGGER.debug("Loading Resource File " + inFile.getName());
            org.springframework.core.io.Resource resource = ResourceUtils.loadResource(filePath);
            stream = resource.getInputStream();
            // The bound is never reached in practice; the loop ends through break or an exception.
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                // Each read fills the last block of the buffer, at offset i * 4096, and comes back
                // short only at the end of the stream.
                int read = ByteStreams.read(stream, bytes, bytes.length - ARRAY_SIZE, ARRAY_SIZE);// read the incoming bytes from input stream
                if (read == ARRAY_SIZE) {
                    LOGGER.debug("Loading Resource File " + inFile.getName() + " bytes read so far " + bytes.length);
                    byte[] temp = new byte[bytes.length];
                    System.arraycopy(bytes, 0, temp, 0, bytes.length);
                    // After the i-th full block the buffer holds i + 1 blocks of data plus room
                    // for one more, e.g. i = 0 gives 8192.
                    bytes = new byte[ARRAY_SIZE * (i + 2)];
                    System.arraycopy(temp, 0, bytes, 0, temp.length);
                } else {
                    // a short read means end of stream; the last block holds only what was read
                    byte[] temp = new byte[bytes.length - ARRAY_SIZE + Math.max(read, 0)];
                    System.arraycopy(bytes, 0, temp, 0, temp.length);
                    bytes = new byte[temp.length]; //create the byte buffer
                    System.arraycopy(temp, 0, bytes, 0, temp.length);
                    break;
                }
            }
        } catch (Exception ioe) {
            LOGGER.warn(WorkflowPropertyKeys.WORKFLOW_CANNOT_LOAD_RESOURCE_DEFINITION_INTO_DATABASE.getKey() + " : " + ioe.getMessage(), ioe);
            bytes = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    LOGGER.warn(WorkflowPropertyKeys.WORKFLOW_CANNOT_LOAD_RESOURCE_DEFINITION_INTO_DATABASE.getKey() + " : " + ioe.getMessage(), ioe);
                    // A failure to close also replaces content that was already read completely.
                    bytes = new byte[1]; //create the byte buffer
                }
            }
        }
        return bytes;
    }

    /**
     * Primary keys of resources whose content changed. The list is never cleared in this class, so
     * it spans every group saved through one loader instance.
     */
    private final List<Serializable> _gkeysOfResourcesUpdatedAcrossAllGroups = new ArrayList<Serializable>();



}
