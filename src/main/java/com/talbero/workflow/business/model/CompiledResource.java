/*
 * Persisted snapshot of a ResourceGroup compiled into a knowledge base at one version number. The
 * two-argument constructor builds the KnowledgeBase from the group and stores its marshalled bytes
 * in the persisted data field. It keeps the live object only in a transient field. Static finders
 * query stored snapshots by resource group key, alone or together with a version.
 */
package com.talbero.workflow.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.scope.IGlobalScope;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.util.JbpmUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.drools.KnowledgeBase;
import org.hibernate.bytecode.javassist.FieldHandled;
import org.jetbrains.annotations.NotNull;

public class CompiledResource extends CompiledResourceHbr implements IGlobalScope, FieldHandled {
    /**
     * Transient, so it is excluded from Java serialization; an instance made with the no-arg
     * constructor has it null until setKnowledgeBase is called.
     */
    private transient KnowledgeBase _knowledgeBase;

    public CompiledResource() {
        super();
    }

    public CompiledResource(ResourceGroup inResourceGroup, String inCreator){
        setCrCreator(inCreator);
        setCrCreated(new Date());
        setCrResourceGroup(inResourceGroup);
        // The group's version is copied at construction, so this record keeps that version even if
        // the group's number later changes.
        setCrVersionNumber(inResourceGroup.getResgrpVersionNumber());
        // The knowledge base must be built first because the marshalled data is produced from it.
        _knowledgeBase = JbpmUtils.getKnowledgeBaseFor(inResourceGroup);
        setCrCompiledResourceData(JbpmUtils.getMarshaledKnowledgeBaseFor(_knowledgeBase));
    }

    public KnowledgeBase getKnowledgeBase() {
        return _knowledgeBase;
    }

    public void setKnowledgeBase(KnowledgeBase inKnowledgeBase) {
        _knowledgeBase = inKnowledgeBase;
    }

    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ CompiledResource > ");
        sb.append(" : id = ");
        sb.append(getPrimaryKey());
        sb.append(" : version = ");
        sb.append(getCrVersionNumber());
        sb.append(" : data length = ");
        // Data may be absent, so the length is printed only when bytes exist.
        if(getCrCompiledResourceData() == null) {
            sb.append("null");
        }
        else {
            sb.append(getCrCompiledResourceData().length);
        }
        sb.append(" : associated resource group = ");
        // Requires a resource group to be set.
        sb.append(getCrResourceGroup().getDigest());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Matches on group key and version together, which are expected to pick out at most one stored
     * snapshot.
     */
    public static CompiledResource getCompiledResourcesFor(@NotNull Serializable inResourceGroupGkey, int inVersion) {
        DomainQuery dq = QueryUtils.createDomainQuery("CompiledResource");
        dq.addDqPredicate(PredicateFactory.eq(WorkflowField.CR_RESOURCE_GROUP, inResourceGroupGkey));
        dq.addDqPredicate(PredicateFactory.eq(WorkflowField.CR_VERSION_NUMBER, inVersion));
        return (CompiledResource) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
    }

    /**
     * Counts every version stored for the group.
     */
    public static int getCompiledResourcesCountFor(@NotNull Serializable inResourceGroupGkey) {
        return HibernateApi.getInstance().findCountByDomainQuery(
                QueryUtils.createDomainQuery("CompiledResource")
                        .addDqPredicate(
                                PredicateFactory.eq(
                                        WorkflowField.CR_RESOURCE_GROUP
                                        , inResourceGroupGkey)));
    }

    @SuppressWarnings("unchecked")
    public static List<CompiledResource> getCompiledResourcesFor(@NotNull Serializable inResourceGroupGkey) {
        return HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("CompiledResource")
                        .addDqPredicate(
                                PredicateFactory.eq(
                                        WorkflowField.CR_RESOURCE_GROUP
                                        , inResourceGroupGkey)));
    }

}
