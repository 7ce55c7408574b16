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
}
