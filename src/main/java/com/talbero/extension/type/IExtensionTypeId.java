package com.talbero.extension.type;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a type of code extension.
 */
public interface IExtensionTypeId {

    /**
     * @return the extension type id
     */
    @NotNull
    String getTypeId();
}
