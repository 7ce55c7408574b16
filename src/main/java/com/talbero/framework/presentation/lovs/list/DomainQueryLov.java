package com.talbero.framework.presentation.lovs.list;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.lovs.Lov;
import com.talbero.framework.presentation.lovs.LovValue;
import com.talbero.framework.presentation.lovs.Style;
import com.talbero.framework.presentation.lovs.value.LabelAndValue;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.TransactionParms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanWrapperImpl;

/**
 * A list of values given by a query: one entry per row, valued with the row's primary key and
 * labelled with the query's fields (other than the key), separated by blanks.
 */
public class DomainQueryLov implements Lov {

    /**
     * @param inQuery the query giving the rows
     * @param inStyle how the list is shown
     */
    public DomainQueryLov(@NotNull DomainQuery inQuery, @NotNull Style inStyle) {
        _query = inQuery;
    }

    /**
     * Runs the query in the request's unit of work, or in one of its own when none is bound.
     */
    @NotNull
    @Override
    public List<LovValue> getLovValues() {
        if (TransactionParms.getBoundParms() != null) {
            return readValues();
        }
        PersistenceTemplate<List<LovValue>> template =
                new PersistenceTemplate<List<LovValue>>(FrameworkPresentationUtils.getUserContext()).invokeRunnable(this::readValues);
        if (template.hasError()) {
            throw new MessageCollectorWrapperException(template.getMessageCollector());
        }
        return template.getResult();
    }

    /**
     * @return the entries of the query's rows
     */
    @NotNull
    protected List<LovValue> readValues() {
        HibernateApi api = HibernateApi.getInstance();
        String keyProperty = api.getSessionFactory().getClassMetadata(api.getClassName(_query.getEntityName())).getIdentifierPropertyName();
        List<MetafieldId> labelFields = _query.getFields().stream()
                .filter(field -> !field.getFieldId().equals(keyProperty)).collect(Collectors.toList());
        List<LovValue> values = new ArrayList<>();
        for (Object row : api.findEntitiesByDomainQuery(_query)) {
            Serializable key = api.getCurrentSession().getIdentifier(row);
            BeanWrapperImpl wrapper = new BeanWrapperImpl(row);
            String label = labelFields.isEmpty() ? String.valueOf(key) : labelFields.stream()
                    .map(field -> Objects.toString(wrapper.getPropertyValue(field.getFieldId()), ""))
                    .collect(Collectors.joining(" "));
            values.add(new LabelAndValue(label, key));
        }
        return values;
    }

    private final DomainQuery _query;
}
