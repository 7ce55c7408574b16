package com.talbero.extension.handler;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of one invocation of a code extension. The status stays unset (not OK) until the
 * handler has run the extension successfully.
 */
public abstract class AbstractExtensionResponse {

    /**
     * Creates a response without status.
     */
    protected AbstractExtensionResponse() {
    }

    /**
     * @return the status, null while unset
     */
    @Nullable
    public ExtensionResponseStatus getStatus() {
        return _status;
    }

    /**
     * @param inStatus the status of the invocation
     */
    public void setStatus(@Nullable ExtensionResponseStatus inStatus) {
        _status = inStatus;
    }

    /**
     * @return true if the extension ran successfully
     */
    public boolean isOk() {
        return _status == ExtensionResponseStatus.OK;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _status + "]";
    }

    private ExtensionResponseStatus _status;
}
