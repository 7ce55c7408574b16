package com.talbero.extension.handler;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of one invocation of a code extension. The status stays unset (not OK) until the
 * handler has run the extension successfully.
 */
public abstract class AbstractExtensionResponse {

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

    private ExtensionResponseStatus _status;
}
