package com.talbero.workflow.business.api;

import java.util.Map;

/**
 * A named group of workflow and rule resources, defined as a Spring bean.
 */
public interface IResources {

    /**
     * @return the name of the resource group
     */
    String getResourceGroupName();

    /**
     * @return the description of the resource group; may be null
     */
    String getDescription();

    /**
     * @return the resources: path of each resource mapped to the path of its drools resource type
     * field (e.g. "org.drools.builder.ResourceType.DRL")
     */
    Map<String, String> getResources();

    /**
     * @return where the resources are executed from
     */
    ExecutionType getExecutionType();

    /**
     * @return a string identifying these resources and their content definition
     */
    String getDigest();

    /**
     * @return whether these resources exist for tests only
     */
    boolean isTestResource();

    /**
     * @param inTestResource whether these resources exist for tests only
     */
    void setTestResource(boolean inTestResource);

    /**
     * Where resources are executed from.
     */
    enum ExecutionType {
        /** Loaded into the database as a resource group and executed from there. */
        DATABASE,
        /** Executed from the classpath; not loaded into the database. */
        CLASSPATH
    }
}
