/*
 * Loads every workflow or rules resource bean found in the portal bean factory into persisted
 * resource groups. The compiled knowledge-base cache is emptied first, so later lookups rebuild
 * from the newly saved definitions rather than returning stale entries. Each bean is then filtered
 * (classpath-only, test-only or unnamed beans are not saved) and handed to the injected
 * ResourceGroupLoader. Whether one failing bean stops the run is chosen by the caller through the
 * abort flag. The two-argument form never aborts.
 */
package com.talbero.workflow.business;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.IResourceSystemLoader;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * For loading system provided workflow models.
 * 
 */
public class DefaultResourceSystemLoader implements IResourceSystemLoader
{
	private static final Logger LOGGER = Logger.getLogger(DefaultResourceSystemLoader.class);
    
    /**
     * Injected through setResourceGroupLoader; it must be set before either load method or
     * saveResourceGroupWith is called, since both use it without a null check.
     */
    private ResourceGroupLoader _resourceGroupLoader;

	/** @see IResourceSystemLoader#loadAllSystemProvidedResources(UserContext, MessageCollector) */
	@Override
	public void loadAllSystemProvidedResources(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector)
	{
        // Defaults to not aborting, so a failing resource group is collected and the remaining
        // beans still load.
        loadAllSystemProvidedResources(inUserContext, inMessageCollector, false);
    }

    /**
     * Runs the whole load in one pass: clear the cache, find all IResources beans, then save each
     * eligible one in bean-name order.
     */
    @Override
    public void loadAllSystemProvidedResources(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, boolean inAbortOnError)
    {
        // the compiled cache should be emptied out, to ensure new definitions are used
        IJbpmCompiledResourcesCacheManager cacheManager = (IJbpmCompiledResourcesCacheManager)Roastery
                .getBean("compiledResourcesCacheManager");
        // Only the concrete cache manager exposes clearCache, so any other implementation is left
        // uncleared and the load goes on without error.
        if (cacheManager instanceof JbpmCompiledResourcesCacheManagerImpl)
        {
            ((JbpmCompiledResourcesCacheManagerImpl)cacheManager).clearCache();
            LOGGER.debug("Cleared system provided workflow / rules node cache");
        }
        // Includes beans defined in ancestor factories, so resources from parent contexts are
        // loaded as well.
        String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(PortalApplicationContext.getBeanFactory(), IResources.class);

        for(String beanName : beanNames)
        {
            IResources workflowResources = (IResources)Roastery.getBean(beanName);
            // The checks run in order, so a bean that is both classpath-only and test-only is
            // logged once, as classpath-only.
            if(workflowResources.getExecutionType() == IResources.ExecutionType.CLASSPATH)
            {
                LOGGER.debug("Skipping loading provided Workflow Resource bean " + beanName + " because it has been marked for CLASSPATH execution only...");
            }
            else if(workflowResources.isTestResource())
            {
                LOGGER.debug("Skipping loading provided Workflow Resource bean " + beanName + " because it has been marked as a test only resource");
            }
            else if(workflowResources.getResourceGroupName() == null)
            {
                // A missing group name is recorded as a programming failure even when
                // inAbortOnError is true; the loop then moves on to the next bean.
                inMessageCollector.registerExceptions(BizFailure
                        .createProgrammingFailure("Could not load resources for bean " + beanName
                                + " because required property resourceGroupName was not set"));
            }
            else
            {
                LOGGER.debug("Loading system provided Workflow Resource of name " + workflowResources.getResourceGroupName() + "...");
                try
                {
                    _resourceGroupLoader.saveResourceGroup(inUserContext, workflowResources);
                }
                catch(Exception e)
                {
                    // With inAbortOnError the first failure propagates and later beans are not
                    // loaded. Otherwise the failure goes to the collector and the loop continues.
                    if (inAbortOnError)
                        throw e;
                    else
                    {
                        LOGGER.debug(" Exception saving resource group : inAbortOnError = " + inAbortOnError + ", so not aborting the load " +  e);
                        inMessageCollector.registerExceptions(e);
                    }
                }
            }
        }
    }

    /**
     * Passes straight through to the loader, saving the group with the given resources' content
     * swapped for the candidate bytes.
     */
    public void saveResourceGroupWith(@NotNull ResourceGroup inGroup, @NotNull Map<Resource, byte[]> inResourceToCandidateContentReplacements, @NotNull UserContext inUserContext)
	{
        _resourceGroupLoader.saveResourceGroupWith(inGroup, inResourceToCandidateContentReplacements, inUserContext);
    }

    public void setResourceGroupLoader(ResourceGroupLoader inResourceGroupLoader)
    {
        _resourceGroupLoader = inResourceGroupLoader;
    }
    
    static {
		// Raises this logger to INFO whenever INFO is not already enabled, so the level can never
		// be set below INFO from the logging configuration.
		if (!LOGGER.isInfoEnabled())
			LOGGER.setLevel(Level.INFO);
	}

    private static final int ARRAY_SIZE = 4096;

}
