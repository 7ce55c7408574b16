package com.talbero.workflow.business;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.TransactionParms;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.portal.util.WorkflowAndBusinessRuleUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.jetbrains.annotations.NotNull;

public class JbpmProcessCreatorHandler implements WorkItemHandler, Serializable {

	@Override
	public void executeWorkItem(WorkItem inWorkItem, final WorkItemManager inManager) {

		checkRequiredParameters(inWorkItem);

		StartSubWorkflowTask task = createWorkflowTask(inWorkItem);
		ExecutorService executor = createExecutor(inWorkItem);

		LOGGER.debug("submitting " + task);
		executor.execute(task);
		executor.shutdown();

		// wait until the sub-process is created or its creation is cancelled
		Long processId = task.awaitCleanTerminationOrThrow();
		LOGGER.debug("created workflow process pid=" + processId + ", " + task);

		inManager.completeWorkItem(inWorkItem.getId(), new HashMap<>());
	}

	/**
	 * Checks the required parameters
	 *
	 * @param inWorkItem jbpm workitem
	 */
	void checkRequiredParameters(WorkItem inWorkItem) {
		for (String param : REQUIRED_PARAMETERS) {
			if (inWorkItem.getParameter(param) == null) {
				throw BizFailure.create("missing parameter " + param + " needed to launch workflow sub-process");
			}
		}
	}

	/**
	 * Create the task that starts the workflow sub-process.
	 *
	 * @param inWorkItem jbpm workitem
	 */
	StartSubWorkflowTask createWorkflowTask(WorkItem inWorkItem) {
		UserContext userContext = TransactionParms.getBoundUserContext();
		return new StartSubWorkflowTask(userContext, inWorkItem);
	}

	/**
	 * Create and initialize the executor.
	 *
	 * @param inWorkItem jbpm workitem
	 */
	ExecutorService createExecutor(WorkItem inWorkItem) {
		final String subProcessName = (String) inWorkItem.getParameter("WORKFLOW_SUB_PROCESS_NAME");
		return Executors.newSingleThreadExecutor(new NamedThreadFactory(subProcessName + "-launcher"));
	}

	@Override
	public void abortWorkItem(WorkItem inWorkItem, WorkItemManager inManager) {
		inManager.abortWorkItem(inWorkItem.getId());
	}

	/**
	 * Inner class to launch workflow processes in a dedicated thread.
	 */
	static class StartSubWorkflowTask implements Runnable {

		private final UserContext _userContext;
		private final String _subProcessResourceGroup;
		private final String _subProcessName;
		private final Long _entityGkey;
		private final String _entityType;

		/**
		 * Cancellation handling. We never cancel the task, we just let it run and determine its outcome based
		 * on which side sets this flag first.
		 */
		private final AtomicBoolean _transactionCancelled = new AtomicBoolean();

		/**
		 * Result of the task: the pid of the new process or the failure.
		 */
		private final CompletableFuture<Long> _future = new CompletableFuture<>();

		StartSubWorkflowTask(@NotNull UserContext inUserContext, @NotNull WorkItem inWorkItem) {
			_userContext = inUserContext;
			_subProcessResourceGroup = (String) inWorkItem.getParameter("WORKFLOW_SUB_PROCESS_RESOURCE_GROUP_NAME");
			_subProcessName = (String) inWorkItem.getParameter("WORKFLOW_SUB_PROCESS_NAME");
			_entityGkey = (Long) inWorkItem.getParameter("WORKFLOW_ENTITY_GKEY");
			_entityType = (String) inWorkItem.getParameter("WORKFLOW_ENTITY_TYPE");
		}

		@Override
		public void run() {
			try {
				// runs the workflow creation transaction and passes its outcome to the future
				LOGGER.debug("entering run() for: " + this.toString());
				PersistenceTemplate<Long> pt = new PersistenceTemplate(_userContext).invokeRunnable(this::startWorkflow);
				LOGGER.debug("transaction completed for: " + this.toString());

				if (pt.hasError()) {
					_future.completeExceptionally(CarinaUtils.convertToBizViolation(pt.getMessageCollector()));
				} else {
					_future.complete(pt.getResult());
				}
			} finally {
				// the future must always be completed, even if the transaction threw
				if (!_future.isDone()) {
					_future.completeExceptionally(new IllegalStateException("future was not completed: " + this.toString()));
				}
			}
		}

		/**
		 * Starts the workflow and returns the pid. If cancellation occurred after the pid creation we rollback and
		 * throw an exception.
		 *
		 * @return process id of the new instance
		 */
		@NotNull
		Long startWorkflow() {
			LOGGER.debug("entering startWorkflow() for: " + this.toString());
			Long pid = (Long)WorkflowAndBusinessRuleUtils.startWorkflowProcessInstance(_subProcessName, createSubProcessParameters(), (IResources) Roastery.getBean(_subProcessResourceGroup));

			if (pid == null) {
                throw new NullPointerException("processId cannot be null: " + this.toString());
            }

			if (_transactionCancelled.compareAndSet(false, true)) {
				LOGGER.debug("launched workflow process pid=" + pid + ", " + this.toString());
			} else {
				String message = "cancellation was requested, rolling back transaction: " + this.toString();
				LOGGER.warn(message);
				throw BizFailure.create(message);
			}

			return pid;
		}

		Map<String, Object> createSubProcessParameters() {
			Map<String, Object> parm = new HashMap<>(2);
			parm.put("WORKFLOW_ENTITY_GKEY", _entityGkey);
			parm.put("WORKFLOW_ENTITY_TYPE", _entityType);
			return parm;
		}

		/**
		 * This method:
		 * <li>waits for task to confirm that it creates the new Workflow
		 * <li>if waiting times out or is interrupted, tries to cancel the task, otherwise waits a grace period for its result.
		 * <li>can be used by the tests to wait for task termination
		 */
		@NotNull
		public Long awaitCleanTerminationOrThrow() {
			try {
				return _future.get(WORKFLOW_LAUNCH_TIMEOUT, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				LOGGER.warn("timeout while waiting for the new workflow: " + this.toString());
				return tryCancelOrGet();
			} catch (InterruptedException e) {
				LOGGER.warn("interrupted while waiting for the new workflow: " + this.toString());
				try {
					return tryCancelOrGet();
				} finally {
					// restore interrupted flag
					Thread.currentThread().interrupt();
				}
			} catch (ExecutionException e) {
				LOGGER.error("error while starting workflow: " + this.toString(), e.getCause());
				throw BizFailure.wrap(e.getCause());
			}
		}

		/**
		 * Either cancels or waits for future to complete.
		 * @return Long pid if successful
		 */
		@NotNull
		private Long tryCancelOrGet() {
			if (_transactionCancelled.compareAndSet(false, true)) {
				String message = "tryCancelOrGet() cancelled creation of workflow subprocess: " + this.toString();
				LOGGER.warn(message);
				throw BizFailure.create(message);
			} else {
				LOGGER.warn("tryCancelOrGet() could not cancel the workflow creation: " + this.toString());
				return Futures.getChecked(_future, IllegalStateException.class, WORKFLOW_LAUNCH_TIMEOUT_GRACE_PERIOD, TimeUnit.SECONDS);
			}
		}

		@Override
		public String toString() {
			return "StartSubWorkflowTask{" +
					"_entityType='" + _entityType + '\'' +
					", _entityGkey=" + _entityGkey +
					", _subProcessName='" + _subProcessName + '\'' +
					'}';
		}
	}

	static final List<String> REQUIRED_PARAMETERS = ImmutableList.of(
			"WORKFLOW_SUB_PROCESS_RESOURCE_GROUP_NAME",
			"WORKFLOW_SUB_PROCESS_NAME",
			"WORKFLOW_ENTITY_GKEY",
			"WORKFLOW_ENTITY_TYPE"
	);
	private static final long WORKFLOW_LAUNCH_TIMEOUT = 60; // seconds
	private static final long WORKFLOW_LAUNCH_TIMEOUT_GRACE_PERIOD = 10;  // seconds
	private static final Logger LOGGER = Logger.getLogger(JbpmProcessCreatorHandler.class);
}
