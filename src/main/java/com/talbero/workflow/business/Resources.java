/*
 * Holds the description of a resource group: its name, an optional description, an execution type
 * (DATABASE unless set), a test flag and a map from resource path to resource type. Both
 * constructors go through the setters, and getDigest renders all of these fields except the test
 * flag as one string.
 */
package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Simple implementation of IResources.
 *
 */
public class Resources implements IResources, Serializable {
    private static final Logger LOGGER = Logger.getLogger(Resources.class);

    /**
     * ConcurrentHashMap rejects null keys and values, so setResources throws NullPointerException
     * on a map that holds any null.
     */
    private final Map<String, String> _resources = new ConcurrentHashMap<String, String>();
    private String _resourceGroupName = null;
    private String _description = null;
    private ExecutionType _executionType = ExecutionType.DATABASE;


    private boolean _testResource;
    public Resources() {
    }

    /**
     * Leaves the description null; a digest built from this state shows it as "null".
     */
    public Resources(@NotNull String inResourceGroupName, @NotNull ExecutionType inExecutionType, @NotNull Map<String, String> inResources) {
        setResourceGroupName(inResourceGroupName);
        setExecutionType(inExecutionType);
        setResources(inResources);
    }

    public Resources(@NotNull String inResourceGroupName, @NotNull String inResourceGroupDescription, @NotNull ExecutionType inExecutionType, @NotNull Map<String, String> inResources) {
        setResourceGroupName(inResourceGroupName);
        setExecutionType(inExecutionType);
        setResources(inResources);
        setDescription(inResourceGroupDescription);
    }

    public void setResourceGroupName(@NotNull String inResourceGroupName) {
        _resourceGroupName = inResourceGroupName;
    }

    @Override
    public String getResourceGroupName() {
        return _resourceGroupName;
    }

    public void setExecutionType(@NotNull ExecutionType inExecutionType) {
        _executionType = inExecutionType;
    }

    @Override
    public ExecutionType getExecutionType() {
        return _executionType;
    }

    /**
     * Replaces the whole set of entries rather than merging, so paths absent from the new map are
     * dropped.
     */
    public void setResources(@NotNull Map<String, String> inResources) {
        _resources.clear();
        _resources.putAll(inResources);
        LOGGER.debug("Resources are set " + inResources);
    }

    @Override
    public Map<String, String> getResources() {
        // Returns a new map filled from the internal one, so changes a caller makes to the result
        // do not reach this object.
        Map<String, String> copy = new ConcurrentHashMap<String, String>();
        copy.putAll(_resources);
        return copy;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    @Override
    public String getDigest() {
        // Format is name_description_executionType[{path:type}...]. Entries appear sorted by
        // path.
        StringBuilder sb = new StringBuilder();
        //Verify that this collation algorithm trying at resource uniqueness actually works fine
        sb.append(getSafeVal(_resourceGroupName));sb.append("_");sb.append(getSafeVal(_description));sb.append("_");sb.append(getSafeVal(_executionType));
        sb.append("[");
        appendResourceInfo(sb);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes null as the literal text "null", so a missing description still gives a stable digest
     * segment.
     */
    private String getSafeVal(Object o) {
        return (o == null) ? "null" : String.valueOf(o);
    }

    private StringBuilder appendResourceInfo(StringBuilder sb) {
        // The TreeMap copy orders the paths as strings, so the same entries give the same digest
        // whatever order the map holds them in; entries b:x and a:y give {a:y}{b:x}.
        for (Map.Entry<String,String> resourceEntry : new TreeMap<String,String>(_resources).entrySet()){
            sb.append("{");
            sb.append(resourceEntry.getKey());
            sb.append(":");
            sb.append(resourceEntry.getValue());
            sb.append("}");
        }
        return sb;
    }

    @Override
    public boolean isTestResource() {
        return _testResource;
    }

    @Override
    public void setTestResource(boolean isTestResource) {
        this._testResource = isTestResource;
    }
}
