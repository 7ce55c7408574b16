package com.talbero.framework;

import com.talbero.framework.util.internationalization.PropertyKey;

/**
 * Message keys of the presentation framework; each key string equals its constant name.
 */
public final class FrameworkUiPropertyKeys {

    private FrameworkUiPropertyKeys() {
    }

    /** Title of an application error dialog. */
    public static final PropertyKey ERROR__APPLICATION_ERROR = PropertyKey.valueOf("ERROR__APPLICATION_ERROR");
    /** A request failed; the messages follow. */
    public static final PropertyKey FAILURE__REQUEST_VERBOSE = PropertyKey.valueOf("FAILURE__REQUEST_VERBOSE");
}
