package com.talbero.framework.configuration;

import com.talbero.framework.util.internationalization.PropertyKey;

/**
 * A supported scope level.
 */
public interface IScopeEnum<T> {

    /**
     * @return the level number; a higher number is a narrower scope
     */
    Integer getScopeLevel();

    /**
     * @return the key of the level's description
     */
    PropertyKey getDescriptionPropertyKey();
}
