package com.talbero.framework.util.scope;

import com.talbero.framework.metafields.MetafieldId;

/**
 * An entity scoped by a level field and a scope key field; a global row has no key.
 */
public interface IFlexibleScope {

    MetafieldId getScopeKeyFieldId();

    MetafieldId getScopeLevelFieldId();
}
