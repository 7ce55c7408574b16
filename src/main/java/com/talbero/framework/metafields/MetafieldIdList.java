package com.talbero.framework.metafields;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * An ordered list of field ids.
 */
public class MetafieldIdList extends ArrayList<MetafieldId> {

    /**
     * Creates an empty list.
     */
    public MetafieldIdList() {
    }

    /**
     * @param inFields the fields of the new list
     */
    public MetafieldIdList(@NotNull MetafieldId[] inFields) {
        super(Arrays.asList(inFields));
    }

    /**
     * @return the property paths of the fields, in order
     */
    @NotNull
    public String[] asStringArray() {
        return stream().map(MetafieldId::getFieldId).toArray(String[]::new);
    }
}
