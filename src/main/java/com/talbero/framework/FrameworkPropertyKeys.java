package com.talbero.framework;

import com.talbero.framework.util.internationalization.PropertyKey;

/**
 * Message keys of the framework; each key string equals its constant name.
 */
public final class FrameworkPropertyKeys {

    private FrameworkPropertyKeys() {
    }

    /** A required field has no value. */
    public static final PropertyKey CRUD__FIELD_REQUIRED = PropertyKey.valueOf("CRUD__FIELD_REQUIRED");
    /** An error carried no message. */
    public static final PropertyKey ERROR__NULL_MESSAGE = PropertyKey.valueOf("ERROR__NULL_MESSAGE");
    /** A scope level is not valid here; parameter: the level. */
    public static final PropertyKey FAILURE__INVALID_SCOPE_LEVEL = PropertyKey.valueOf("FAILURE__INVALID_SCOPE_LEVEL");
    /** The object was deleted meanwhile; the view should be refreshed. */
    public static final PropertyKey FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH = PropertyKey.valueOf("FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH");
}
