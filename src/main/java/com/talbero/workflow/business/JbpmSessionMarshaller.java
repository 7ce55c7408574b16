/*
 * Turns knowledge bases into bytes with drools' stream utilities and reads them back through this
 * class's class loader; both directions wrap any failure in a BizFailure.
 */
package com.talbero.workflow.business;

import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.business.api.IWorkflowMarshaller;

import java.io.Serializable;

import org.drools.core.util.DroolsStreamUtils;
import org.drools.impl.KnowledgeBaseImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marshals knowledge bases to bytes and back, for storing compiled resources.
 */
public class JbpmSessionMarshaller implements IWorkflowMarshaller {

    @Override
    @Nullable
    public Serializable unMarshallBase(@Nullable byte[] inBytes) {
        // Null or empty input counts as no knowledge base and returns null instead of failing.
        if (inBytes == null || inBytes.length == 0) {
            return null;
        }
        try {
            // Classes named in the stream are resolved with this class's loader; a read object
            // that is not Serializable fails the cast and is wrapped like any other error.
            return (Serializable) DroolsStreamUtils.streamIn(inBytes, getClass().getClassLoader());
        } catch (Exception e) {
            throw BizFailure.wrap(e);
        }
    }

    @Override
    @NotNull
    public byte[] marshallBase(@NotNull KnowledgeBaseImpl inKnowledgeBase) {
        try {
            return DroolsStreamUtils.streamOut(inKnowledgeBase);
        } catch (Exception e) {
            throw BizFailure.wrap(e);
        }
    }
}
