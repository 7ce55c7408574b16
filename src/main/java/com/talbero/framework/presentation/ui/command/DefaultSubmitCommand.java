package com.talbero.framework.presentation.ui.command;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The submit of an entity form: creates the entity, or updates it, from the form's field changes.
 * Runs in the unit of work of the request.
 */
public class DefaultSubmitCommand {

    /**
     * Creates (no key) or updates the entity with the field changes and saves it.
     *
     * @param inAttrs           the form's attributes, may be null
     * @param inEntityName      the entity, e.g. "Resource"
     * @param inEntityGkey      the entity's key; null to create one
     * @param inOutFieldChanges the changed fields
     * @return the response; its collector holds the errors
     */
    @NotNull
    public BizResponse execute(@Nullable Map<String, Object> inAttrs, @NotNull String inEntityName, @Nullable Serializable inEntityGkey,
                               @NotNull FieldChanges inOutFieldChanges) {
        BizResponse response = new BizResponse();
        HibernateApi api = HibernateApi.getInstance();
        try {
            HibernatingEntity entity;
            if (inEntityGkey == null) {
                entity = (HibernatingEntity) Class.forName(api.getClassName(inEntityName)).getDeclaredConstructor().newInstance();
            } else {
                entity = (HibernatingEntity) api.get(inEntityName, inEntityGkey);
                if (entity == null) {
                    response.getMessageCollector().appendMessage(
                            BizViolation.create(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH, null, inEntityGkey));
                    return response;
                }
            }
            entity.applyFieldChanges(inOutFieldChanges);
            api.saveOrUpdate(entity);
        } catch (ReflectiveOperationException e) {
            response.getMessageCollector().registerExceptions(BizFailure.wrap(e));
        } catch (BizFailure e) {
            response.getMessageCollector().registerExceptions(e);
        }
        return response;
    }
}
