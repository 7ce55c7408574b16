package com.talbero.framework.util.scope;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;

/**
 * An entity scoped by a level field and a scope key field; a global row has no key.
 */
public interface IFlexibleScope {

    Serializable getScopeKey();

    MetafieldId getScopeKeyFieldId();

    MetafieldId getScopeLevelFieldId();

    int getScopeLevel();

    Object getScopeLevelName();

    String getScopeName();
}
