package com.talbero.workflow.business.api;

import java.io.Serializable;

/**
 * Reads marshalled knowledge bases.
 */
public interface IJbpmSessionMarshaller {

    /**
     * @param inBytes a marshalled knowledge base
     * @return the knowledge base read from the bytes, or null if none could be read
     */
    Serializable unMarshallBase(byte[] inBytes);
}
