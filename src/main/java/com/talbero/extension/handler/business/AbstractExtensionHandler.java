package com.talbero.extension.handler.business;

import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.AbstractExtensionContext;
import com.talbero.extension.handler.AbstractExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.GroovyExtension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.ScopedQueryUtils;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a code extension: makes the response, asks the subclass for the code extension, makes an
 * instance of its class and hands it to the subclass to invoke. Runs inside the caller's unit of
 * work (see PersistenceTemplate), where the extensions are looked up.
 *
 * @param <C> the context of an invocation
 * @param <I> the type the extension's class must have (e.g. a callback base class)
 * @param <R> the response of an invocation
 */
public abstract class AbstractExtensionHandler<C extends AbstractExtensionContext, I, R extends AbstractExtensionResponse> {

    /**
     * Runs the code extension the context asks for.
     *
     * @param inContext the invocation context
     * @return the response; not OK (left as made) when no extension is found. A failure of the
     * extension is thrown as the BizFailure the subclass makes of it.
     */
    @NotNull
    public R execute(@NotNull C inContext) {
        R response = createExtensionResponse();
        IExtension extension = getCodeExtension(inContext, response);
        if (extension == null) {
            LOGGER.warn("No code extension found for " + inContext.getBriefDescription());
            return response;
        }
        @SuppressWarnings("unchecked")
        I interceptor = (I) extension.createInstance();
        LOGGER.debug("Invoking code extension " + extension.getName() + " for " + inContext.getBriefDescription());
        safeInvoke(inContext, interceptor, response);
        return response;
    }

    /**
     * @return the code extension to run for the context, null if there is none
     */
    @Nullable
    protected abstract IExtension getCodeExtension(@NotNull C inContext, @NotNull R inResponse);

    /**
     * Invokes the extension's instance and records its outcome in the response.
     */
    protected abstract void safeInvoke(@NotNull C inContext, @NotNull I inInterceptor, @NotNull R inResponse);

    /**
     * @return a new, not yet OK response
     */
    @NotNull
    protected abstract R createExtensionResponse();

    /**
     * Finds the extension of the name visible at the context user's login scope (a global one or
     * one on a node of the scope's path), the most specific one first, and compiles it.
     *
     * @param inContext  the invocation context
     * @param inName     the extension name
     * @param inResponse the response of the invocation
     * @return the compiled extension, null if none of the name is visible; a BizFailure if its
     * source does not compile
     */
    @Nullable
    protected IExtension findExtensionByName(@NotNull C inContext, @Nullable String inName, @NotNull R inResponse) {
        DomainQuery dq = QueryUtils.createDomainQuery(EXTENSION_ENTITY)
                .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_NAME, inName))
                .addDqPredicate(ScopedQueryUtils.getEntityPredicateForEffectiveScope(inContext.getUserContext().getScopeCoordinate(),
                        ExtensionField.EXT_SCOPE_LEVEL, ExtensionField.EXT_SCOPE_GKEY))
                .addDqOrdering(Ordering.desc(ExtensionField.EXT_SCOPE_LEVEL));
        dq.setScopingEnabled(false);
        List found = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        if (found.isEmpty()) {
            return null;
        }
        Extension extension = (Extension) found.get(0);
        return new GroovyExtension(extension.getExtName(), extension.getExtContents());
    }

    private static final String EXTENSION_ENTITY = "Extension";
    private static final Logger LOGGER = Logger.getLogger(AbstractExtensionHandler.class);
}
