package com.talbero.framework.presentation.lovs.list;

import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.presentation.lovs.Style;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query's list of values narrowed by the text the user typed: only entries whose label contains
 * it (ignoring case) are kept. Filters the rows after the query, not in it.
 */
public class ObsoleteFilteredDomainQueryLov extends DomainQueryLov {

    /**
     * @param inQuery  the query giving the rows
     * @param inStyle  how the list is shown
     * @param inFilter the text the labels must contain, null for all entries
     */
    public ObsoleteFilteredDomainQueryLov(@NotNull DomainQuery inQuery, @NotNull Style inStyle, @Nullable String inFilter) {
        super(inQuery, inStyle);
        _filter = inFilter == null || inFilter.trim().isEmpty() ? null : inFilter.trim().toLowerCase(Locale.ROOT);
    }

    @NotNull
    @Override
    protected List<LovValue> readValues() {
        List<LovValue> values = super.readValues();
        if (_filter == null) {
            return values;
        }
        return values.stream().filter(value -> value.getLabel().toLowerCase(Locale.ROOT).contains(_filter)).collect(Collectors.toList());
    }

    private final String _filter;
}
