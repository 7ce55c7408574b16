package com.talbero.framework.persistence.scope;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

/**
 * Business calls about scoped entities.
 */
public interface IScopedEntityBizFacade {

    /**
     * @return true if scoped entities can be maintained at the user's login scope
     */
    boolean isUserScopeSupported(UserContext inUserContext, MessageCollector inMessageCollector);
}
