package com.talbero.framework.persistence;

/**
 * Adds database indexes.
 */
public interface IIndexManager {

    /**
     * Adds the index on the table's columns.
     *
     * @return true if the index was added
     */
    boolean addIndex(String inTable, String inIndex, String[] inColumns);
}
