package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Reads entity rows for the user interface.
 */
public final class CrudDelegate {

    private CrudDelegate() {
    }

    /**
     * Reads the fields of one row, in the current unit of work or else in one of its own.
     *
     * @return the row's values, null if there is no row of the key
     */
    @Nullable
    public static ValueObject retrieveValueObjectForEntity(@NotNull UserContext inUserContext, @NotNull String inEntityName,
                                                           @NotNull Serializable inGkey, @NotNull String[] inFieldIds) {
        Supplier<ValueObject> read = () -> {
            Object entity = HibernateApi.getInstance().get(inEntityName, inGkey);
            if (entity == null) {
                return null;
            }
            ValueObject vo = new ValueObject(inEntityName);
            vo.setEntityPrimaryKey(inGkey);
            BeanWrapper wrapper = new BeanWrapperImpl(entity);
            for (String fieldId : inFieldIds) {
                vo.setFieldValue(MetafieldId.valueOf(fieldId), wrapper.getPropertyValue(fieldId));
            }
            return vo;
        };
        if (TransactionParms.getBoundParms() != null) {
            return read.get();
        }
        return new PersistenceTemplate<ValueObject>(inUserContext).invokeRunnable(read).getResult();
    }
}
