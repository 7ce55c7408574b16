package com.talbero.workflow.business;

import com.talbero.framework.util.BizFailure;

import java.util.HashMap;
import java.util.Map;

import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Compiles resources found on the classpath, each by its drools resource type.
 */
public class JbpmKnowledgeBuilderClasspathFactory {

    /**
     * @param inResources classpath paths and their drools resource types
     */
    public void setResources(@NotNull Map<String, ResourceType> inResources) {
        _resources = new HashMap<String, ResourceType>(inResources);
    }

    /**
     * @return a knowledge builder holding the compiled resources; a BizFailure naming the resources
     * that do not compile or have no known type
     */
    @NotNull
    public KnowledgeBuilder getKnowledgeBuilder() {
        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        for (Map.Entry<String, ResourceType> resource : _resources.entrySet()) {
            if (resource.getValue() == null) {
                throw BizFailure.create("No drools resource type for classpath resource " + resource.getKey());
            }
            builder.add(ResourceFactory.newClassPathResource(resource.getKey(), getClass().getClassLoader()), resource.getValue());
            if (builder.hasErrors()) {
                throw BizFailure.create("Cannot compile classpath resource " + resource.getKey() + ": " + builder.getErrors());
            }
        }
        return builder;
    }

    private Map<String, ResourceType> _resources = new HashMap<String, ResourceType>();
}
