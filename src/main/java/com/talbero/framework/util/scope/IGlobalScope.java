package com.talbero.framework.util.scope;

/**
 * Marks an entity whose rows are not scoped: all of them are global.
 */
public interface IGlobalScope {
}
