package com.talbero.framework.presentation.lovs.list;

import com.talbero.framework.presentation.lovs.Lov;
import com.talbero.framework.presentation.lovs.LovValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of values given entry by entry.
 */
public class BasicLov implements Lov {

    /**
     * Adds an entry at the end.
     */
    public void addLovEntry(@NotNull LovValue inValue) {
        _values.add(inValue);
    }

    /**
     * Replaces the entries.
     */
    public void setCollection(@NotNull Collection<LovValue> inValues) {
        _values.clear();
        _values.addAll(inValues);
    }

    @NotNull
    @Override
    public List<LovValue> getLovValues() {
        return new ArrayList<>(_values);
    }

    private final List<LovValue> _values = new ArrayList<>();
}
