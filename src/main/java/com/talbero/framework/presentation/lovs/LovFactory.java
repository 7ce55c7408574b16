package com.talbero.framework.presentation.lovs;

/**
 * Builds the lists of values of the keys it serves.
 */
public interface LovFactory {
}
