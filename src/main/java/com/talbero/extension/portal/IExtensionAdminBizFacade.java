package com.talbero.extension.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Business calls of the code extension administration screens.
 */
public interface IExtensionAdminBizFacade {

    /**
     * @param inUserContext      the user asking
     * @param inMessageCollector receives the errors
     * @param inScopeLevel       the level of the trigger's scope
     * @param inScopeGkey        the gkey of the trigger's scope node; null at the global level
     * @param inExtTypeId        the extension type id
     * @return a query (scoping disabled) on the extensions of the type visible at the trigger's
     * scope: global ones and those on the scope's node or its ancestors; null on an error
     */
    @Nullable
    DomainQuery getScopedQueryExtensionsForScopedTrigger(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                         int inScopeLevel, @Nullable Serializable inScopeGkey, @NotNull String inExtTypeId);

    /**
     * @param inUserContext      the user asking
     * @param inMessageCollector receives the errors
     * @param inScopeLevel       a scope level below the global one
     * @return a query (scoping disabled) on the scope nodes of the level in and under the user's
     * login scope; null on an error
     */
    @Nullable
    DomainQuery getScopeChildrenLovKeysQuery(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, int inScopeLevel);
}
