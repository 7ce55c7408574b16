package com.talbero.framework.portal.context.server;

import com.talbero.framework.util.FuzzyBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Settings of the application module.
 */
public class ApplicationModuleSettings {

    /**
     * @return TRUE if scoped entities may only be global
     */
    @NotNull
    public FuzzyBoolean isGloballyScoped() {
        return _globallyScoped;
    }

    public void setGloballyScoped(@NotNull FuzzyBoolean inGloballyScoped) {
        _globallyScoped = inGloballyScoped;
    }

    private FuzzyBoolean _globallyScoped = FuzzyBoolean.UNKNOWN;
}
