package com.talbero.framework.configuration;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An on/off setting: its default, unless the system property of its id overrides it.
 */
public class BooleanConfig {

    /**
     * @param inModule        module of the setting
     * @param inGroup         group of the setting
     * @param inId            id of the setting, also the name of the system property that overrides it
     * @param inVersion       version of the setting
     * @param inDefault       default value
     * @param inDisplayOrder  order in the settings list
     * @param inScopeLevel    scope level the setting is kept at
     * @param inDescription   description key
     * @param inSinceRelease  release the setting came with
     * @param inAllowedValues allowed values
     * @param inHelp          help key
     * @param inCategory      category
     */
    public BooleanConfig(@NotNull String inModule, @NotNull String inGroup, @NotNull String inId, @NotNull String inVersion, boolean inDefault,
                         int inDisplayOrder, int inScopeLevel, @Nullable Object inDescription, @Nullable String inSinceRelease,
                         @Nullable Object inAllowedValues, @Nullable Object inHelp, @Nullable Object inCategory) {
        _id = inId;
        _default = inDefault;
    }

    /**
     * @return the setting's value for the user
     */
    public boolean isOn(@Nullable UserContext inUserContext) {
        String value = System.getProperty(_id);
        return value == null ? _default : Boolean.parseBoolean(value);
    }

    private final String _id;
    private final boolean _default;
}
