package com.talbero.extension.handler;

/**
 * Status of a code extension invocation.
 */
public enum ExtensionResponseStatus {
    /** The extension ran successfully. */
    OK
}
