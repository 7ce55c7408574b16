package com.talbero.extension.invocation.dynamiccode;

import org.jetbrains.annotations.NotNull;

/**
 * A code extension that was found and compiled, ready to be instantiated.
 */
public interface IExtension {

    /**
     * @return the name of the extension (the name of its class)
     */
    @NotNull
    String getName();

    /**
     * @return a new instance of the extension's class, made with its no-arg constructor; a
     * BizFailure if it cannot be made
     */
    @NotNull
    Object createInstance();
}
