package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;

/**
 * Field ids of the code extension entity.
 */
public final class ExtensionField {

    private ExtensionField() {
    }

    /** Name of a code extension. */
    public static final MetafieldId EXT_NAME = MetafieldId.valueOf("extName");

    /** Extension type id of a code extension. */
    public static final MetafieldId EXT_TYPE_ID = MetafieldId.valueOf("extTypeId");

    /** Scope level a code extension is stored at. */
    public static final MetafieldId EXT_SCOPE_LEVEL = MetafieldId.valueOf("extScopeLevel");

    /** Gkey (a String) of the scope node a code extension is stored at; null when global. */
    public static final MetafieldId EXT_SCOPE_GKEY = MetafieldId.valueOf("extScopeGkey");
}
