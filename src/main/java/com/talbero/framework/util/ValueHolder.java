package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;

/**
 * Holds field values.
 */
public interface ValueHolder {

    /**
     * @return the field's value, null if not held
     */
    Object getFieldValue(MetafieldId inField);
}
