package com.talbero.framework.presentation;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for screens: the requesting user and entity reads.
 */
public final class FrameworkPresentationUtils {

    private FrameworkPresentationUtils() {
    }

    /**
     * @return the user of the request being handled on this thread
     */
    @NotNull
    public static UserContext getUserContext() {
        return PresentationContextUtils.getRequestContext().getUserContext();
    }

    /**
     * Reads fields of one entity row for the requesting user.
     *
     * @param inEntityName    the entity, e.g. "Resource"
     * @param inGkey          the row's primary key
     * @param inFields        the fields to read
     * @param inFailIfMissing true to throw when the row does not exist; false to return values
     *                        without primary key instead
     * @return the row's values; with a null primary key when the row is gone
     * @throws BizViolation FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH when the row is gone and
     *                      inFailIfMissing is set
     */
    @NotNull
    public static ValueObject getEntityFieldValues(@NotNull String inEntityName, @NotNull Serializable inGkey,
                                                   @NotNull MetafieldIdList inFields, boolean inFailIfMissing) throws BizViolation {
        ValueObject values = CrudDelegate.retrieveValueObjectForEntity(getUserContext(), inEntityName, inGkey, inFields.asStringArray());
        if (values == null) {
            if (inFailIfMissing) {
                throw BizViolation.create(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH, null);
            }
            values = new ValueObject(inEntityName);
        }
        return values;
    }
}
