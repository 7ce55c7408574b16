package com.talbero.workflow.portal.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class that deals with the following questions -
 *  1) Can a row be updated or deleted within an entity based on whether it is system provided or user provided entity?
 *  2) Can a row be updated or deleted within an entity based on scope?
 */
public class AccessUtils {

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private AccessUtils(){}

	/**
	 * Checks only the system-provided flag, not scope. No row for the gkey gives POSSIBLY_DELETED,
	 * a TRUE flag gives SYSTEM_PROVIDED, anything else gives MODIFIABLE.
	 */
	public static AccessReturnType checkIfEntityIsModifiable(
												@NotNull MetafieldId inSystemProvidedId,
												@NotNull UserContext inUserContext,
												@NotNull String inEntityName,
												@NotNull Serializable inGkey) {
		MetafieldIdList metafieldIdList = new MetafieldIdList(new MetafieldId[]{inSystemProvidedId});
		ValueObject valueObject = constructValueObjectFrom(inUserContext, inEntityName, inGkey, metafieldIdList);
		return AccessUtils.checkIfEntityIsModifiable(inSystemProvidedId, inGkey, valueObject);
}

	/**
	 * Returns whether the row of the entity can be deleted or updated based on scope
	 */
	public static AccessReturnType checkIfScopedEntityIsModifiable(
							@NotNull MetafieldId inSystemProvidedId,
							@NotNull UserContext inUserContext,
							@NotNull String inEntityName,
							@NotNull Serializable inGkey,
							@NotNull MetafieldId inScopeId) {
		MetafieldIdList metafieldIdList = new MetafieldIdList(new MetafieldId[]{inSystemProvidedId, inScopeId});
		//Construct the value object of entity with fields System Provided and Scope Level
		ValueObject valueObject = constructValueObjectFrom(inUserContext, inEntityName, inGkey, metafieldIdList);
		// Checked before delegating, so a missing row reports UNABLE_TO_DETERMINE_SCOPE here
		// rather than POSSIBLY_DELETED.
		if (valueObject == null) {
			return AccessReturnType.UNABLE_TO_DETERMINE_SCOPE;
		}
		// The system-provided check takes precedence: a system-provided row reports
		// SYSTEM_PROVIDED even if it is also out of scope.
		AccessReturnType modifiable = AccessUtils.checkIfEntityIsModifiable(inSystemProvidedId, inGkey, valueObject);
		if (!AccessReturnType.MODIFIABLE.equals(modifiable)) {
			return modifiable;
		}
		//If entity can be modified, check on scope
		Long scopeLevel = valueObject.getFieldLong(inScopeId);
		if (scopeLevel == null) {
			return AccessReturnType.UNABLE_TO_DETERMINE_SCOPE;
		}
		if (inUserContext.getBroadestAllowedScope() == null) {
			return AccessReturnType.UNABLE_TO_DETERMINE_SCOPE;
		}
		// A row is reachable when its level is at least the most specific level of the user's
		// broadest allowed scope. With a most specific level of 2, rows at level 2 or 3 pass and
		// level 1 gives OUT_OF_SCOPE.
		boolean scopeAccessible = 	inUserContext.getBroadestAllowedScope().getMostSpecificScopeLevel() <= scopeLevel.intValue();
		if(!scopeAccessible){
			return AccessReturnType.OUT_OF_SCOPE;
		}
		return AccessReturnType.MODIFIABLE;
	}

	/**
	 * Returns SYSTEM_PROVIDED if the entity is system provided, MODIFIABLE otherwise.
	 * @param inSystemProvidedId - field holding the system provided flag
	 * @param inGkey - Gkey for entity
	 * @param inValueObject - value object of entity.
	 */
	private static AccessReturnType checkIfEntityIsModifiable(
			@NotNull MetafieldId inSystemProvidedId, @Nullable Serializable inGkey,  @Nullable ValueObject inValueObject) {
		if (inValueObject == null) {
			// The public callers declare the gkey @NotNull, so from them a missing row reports
			// POSSIBLY_DELETED.
			if (inGkey == null) {
				return AccessReturnType.NOT_FOUND_POSSIBLY_INVALID_GKEY;
			}
			return AccessReturnType.POSSIBLY_DELETED;
		}

		// A null or non-Boolean flag value counts as not system-provided.
		if (Boolean.TRUE.equals(inValueObject.getFieldValue(inSystemProvidedId))){
			return AccessReturnType.SYSTEM_PROVIDED;
		}

		return AccessReturnType.MODIFIABLE;
	}

	@Nullable
	private static ValueObject constructValueObjectFrom(@NotNull UserContext inUserContext,
														@NotNull String inEntityName,
														@NotNull Serializable inGkey,
														@NotNull MetafieldIdList inMetafieldIdList) {
		// Retrieves only the listed fields. Callers treat a null result as no row found for the
		// gkey.
		return CrudDelegate.retrieveValueObjectForEntity(
				inUserContext, inEntityName, inGkey, inMetafieldIdList.asStringArray());
	}

	/**
	 *
	 * MODIFIABLE - return which implies entity row can be modified.
	 * OUT_OF_SCOPE - User scope does not have access to data. So data cannot be modified.
	 * SYSTEM_PROVIDED - If entity row is system provided, it cannot be updated.
	 * POSSIBLY_DELETED - Entity row does not exist with given gkey. Most likely deleted
	 * UNABLE_TO_DETERMINE_SCOPE - UserContext can be or scope level or both can be null. Not possible to know if entity can be modified
	 * NOT_FOUND_POSSIBLY_INVALID_GKEY -  the given gkey is null.
	 */
	public enum AccessReturnType {
		MODIFIABLE,
		OUT_OF_SCOPE,
		SYSTEM_PROVIDED,
		POSSIBLY_DELETED,
		UNABLE_TO_DETERMINE_SCOPE,
		NOT_FOUND_POSSIBLY_INVALID_GKEY
	}
}
