/*
 * Wraps a Curator client for the Coordinator server. The constructor reads timeouts and retry
 * settings, `start()` builds and starts the framework and blocks until the state is CONNECTED, and
 * `execute()` runs callbacks against that framework. Curator state changes arrive on the delegated
 * executor, update the `state` field under this object's monitor, wake the startup wait and are
 * then forwarded to the registered ConnectionStateListeners. Use follows the order construct,
 * `start`, then `execute` or other calls, then `close`, which stops both executors, runs the
 * shutdown listeners and closes the framework.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.locks.ClusterLocksBuilder;
import com.cydevia.cluster.locks.internal.CuratorLocksBuilder;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.cluster.store.internal.CuratorStoreFactory;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.startup.StartupMonitor;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.jetbrains.annotations.NotNull;

public final class CuratorClient {
	@NotNull
	private static final Logger log = Logger.getLogger("CuratorClient");

	// curator client configuration
	private int sessionTimeout = 30000;
	private int connectionTimeout = 30000;
	/**
	 * With these defaults the exponential backoff starts from a 10000 ms base sleep and gives up
	 * after 6 retries; `configure()` may replace all four values.
	 */
	private int retryPolicyBaseSleepTime = 10000;
	private int retryPolicyMaxRetries = 6;

	// fields
	@NotNull
	private final String host;
	@NotNull
	private final ClusterConfigurationProvider configuration;

	/**
	 * Null until `start()` builds it; `execute()`, `initializeRootACL()` and `close()` dereference
	 * it, so `start()` must run first.
	 */
	private CuratorFramework curator;
	@NotNull
	private final Set<ConnectionStateListener> stateListeners = new CopyOnWriteArraySet<ConnectionStateListener>();
	@NotNull
	private final Set<RunnableWEx<?>> shutdownListeners = new CopyOnWriteArraySet<RunnableWEx<?>>();

	/**
	 * Written by the Curator listener inside a block synchronized on this client and read under
	 * the same monitor by `waitUntilCoordinatorStartup`, which is what lets `notifyAll` wake the
	 * starting thread.
	 */
	@NotNull
	private ConnectionStateEvent state = ConnectionStateEvent.DISCONNECTED;
	/**
	 * Built here from the defaults, which are declared above and so already hold 10000 and 6;
	 * `configure()` rebuilds it and `setRetryPolicy()` may replace it.
	 */
	@NotNull
	private RetryPolicy retryPolicy = new ExponentialBackoffRetry(retryPolicyBaseSleepTime,
			retryPolicyMaxRetries);

	/**
	 * Executor service on which connection state changes are dispatched.
	 */
	@NotNull
	private final ExecutorService executorService = new CuratorClientDelegatedExecutorService(log);
	@NotNull
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
			new CuratorClientThreadFactory("CuratorClientSchedulerThread"));
	/**
	 * Set on the first pass of the wait loop and never cleared, so the phase message and error
	 * banner are logged at most once per client.
	 */
	private boolean retry;

	private SingleUserDigestACLProvider aclProvider;

	/**
	 * `configure()` runs first so that a RetryPolicy registered on the platform can still override
	 * the configured backoff.
	 */
	public CuratorClient(@NotNull String host, @NotNull ClusterConfigurationProvider configuration) {
		this.host = host;
		this.configuration = configuration;
		configure();
		setRetryPolicy();
	}

	/**
	 * Replaces the policy only if the platform is initialized and offers a RetryPolicy service.
	 * The builder reads the field in `start()`, so calling this afterwards leaves the running
	 * framework unchanged.
	 */
	public void setRetryPolicy() {
		if (PlatformContext.isInitialized()) {
			RetryPolicy retryPolicy = (RetryPolicy) PlatformContext.getPlatform().lookupService(RetryPolicy.class);
			if (retryPolicy != null) {
				this.retryPolicy = retryPolicy;
			}
		}
	}

	/**
	 * Each setting passes its current default as the fallback to `ObjectHelper.getInt`, and the
	 * backoff is then rebuilt from the resulting base sleep and retry count.
	 */
	private void configure() {
		// zookeeper configuration
		sessionTimeout = ObjectHelper.getInt(configuration.getCuratorSessionTimeout(), sessionTimeout);
		connectionTimeout = ObjectHelper.getInt(configuration.getCuratorConnectionTimeout(), connectionTimeout);
		retryPolicyBaseSleepTime = ObjectHelper.getInt(configuration.getCuratorRetryPolicyBaseSleepTime(),
				retryPolicyBaseSleepTime);
		retryPolicyMaxRetries = ObjectHelper.getInt(configuration.getCuratorRetryPolicyMaxRetries(),
				retryPolicyMaxRetries);
		retryPolicy = new ExponentialBackoffRetry(retryPolicyBaseSleepTime, retryPolicyMaxRetries);
	}

	/**
	 * Adds the listener before `curator.start()` so that the first state event is seen, then
	 * blocks the caller until CONNECTED; events are handled on `executorService`.
	 */
	public void start() {
		curator = createCuratorFramework();
		curator.getConnectionStateListenable().addListener(new org.apache.curator.framework.state.ConnectionStateListener() {
			@Override
			public void stateChanged(CuratorFramework client,
					ConnectionState newState) {
				log.info("ZooKeeper connection state changed to: " + newState);
				// The state update and `notifyAll` must hold the monitor the starter waits on;
				// external listeners are called afterwards, without holding it.
				synchronized (CuratorClient.this) {
					state = ConnectionStateEvent.from(newState);
					CuratorClient.this.notifyAll();
				}
				CuratorClient.this.stateChanged(newState);
			}
		}, executorService);
		curator.start();
		waitUntilCoordinatorStartup();
	}

	@NotNull
	ConnectionStateEvent getState() {
		return state;
	}

	@NotNull
	private CuratorFramework createCuratorFramework() {
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(host);
		builder.sessionTimeoutMs(sessionTimeout).connectionTimeoutMs(connectionTimeout);
		builder.retryPolicy(retryPolicy);
		String zookeeperCredentials = configuration.getZookeeperCredentials();
		// The same credentials feed both the digest ACL for nodes Curator creates and the
		// session's digest authorization, so the session matches the identity the ACL grants.
		if (zookeeperCredentials != null) {
			aclProvider = new SingleUserDigestACLProvider(ObjectUtils.notNull(configuration.getZookeeperCredentials()));
			builder.aclProvider(aclProvider);
			builder.authorization(SingleUserDigestACLProvider.getScheme(), aclProvider.getAuthBytes());
		}
		return builder.build();
	}

	/**
	 * Synchronized so that `wait()` releases the monitor to the listener thread. The first wait is
	 * bounded at 20 seconds; after it the loop logs once and waits without a timeout. An interrupt
	 * in either wait is rethrown wrapped in a RuntimeException.
	 */
	private synchronized void waitUntilCoordinatorStartup() {
		try {
			// The wait returns early on any state event, not only CONNECTED, so the loop below
			// rechecks the state. A state event that came before this wait has already been seen.
			if (state == ConnectionStateEvent.DISCONNECTED) {
				wait(TimeUnit.SECONDS.toMillis(20));
			}
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie);
		}
		String message = String.format("Waiting for Coordinator server (%s) ...", host);
		while (state != ConnectionStateEvent.CONNECTED) {
			if (!retry) {
				StartupMonitor.logPhaseChild(message);
				log.error(getConnectionError());
			}
			retry = true;
			try {
				wait();
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			}
		}
	}

	@NotNull
	private String getConnectionError() {
		return String
				.format("%n*******************************************************************%n"
						+ " COORDINATOR APPLICATION CONNECTION ERROR!%n Connection to the Coordinator server with URL (%s) does not work.%n"
						+ " Please check whether the Coordinator server is running or correct your system settings.%n"
						+ " WAITING FOR CONNECTION AVAILABILITY%n*******************************************************************",
						host);
	}

	/**
	 * Both executors are stopped before the shutdown listeners run, so they accept no new tasks
	 * while resources are released. A failing listener is logged and the remaining ones still run;
	 * the framework closes last.
	 */
	public void close() {
		close(scheduler);
		close(executorService);
		for (RunnableWEx<?> listener : shutdownListeners) {
			try {
				listener.runWEx();
			} catch (Exception ex) {
				log.error("Shutdown listener failed to close the resources", ex);
			}
		}
		curator.close();
	}

	/**
	 * Waits up to 10 seconds for queued tasks, then interrupts the rest with `shutdownNow`; an
	 * interrupt during the wait is only logged.
	 */
	private void close(@NotNull ExecutorService executor) {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(10000, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException ex) {
			log.error("Executor failed to close all remaining tasks", ex);
		}
	}

	public void addStateListener(@NotNull ConnectionStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateListener(@NotNull ConnectionStateListener listener) {
		stateListeners.remove(listener);
	}

	/**
	 * Converts the state once and hands the same event to each listener; the copy-on-write set
	 * allows listeners to be added or removed during this loop.
	 */
	private void stateChanged(@NotNull ConnectionState state) {
		ConnectionStateEvent event = ConnectionStateEvent.from(state);
		for (ConnectionStateListener stateListener : stateListeners) {
			stateListener.stateChanged(event);
		}
	}

	/**
	 * Applies the single-user digest ACL to the root node only when credentials were configured;
	 * it needs `start()` first, and any failure is rethrown wrapped in a RuntimeException.
	 */
	public void initializeRootACL() {
		if (aclProvider != null) {
			try {
				curator.setACL().withACL(aclProvider.getAclForPath("/")).forPath("/");
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize root ACL", e);
			}
		}
	}

	@NotNull
	public ClusterStoreFactory getStoreFactory() {
		return new CuratorStoreFactory(this);
	}

	@NotNull
	public ClusterLocksBuilder getLocksBuilder() {
		return new CuratorLocksBuilder(this);
	}

	@NotNull
	public ExecutorService getExecutorService() {
		return executorService;
	}

	@NotNull
	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	/**
	 * Checks cancellation, rejects a framework that is not started yet or already closed, then
	 * injects the framework into the callback and runs it. Connection loss and IOException log the
	 * connection banner, any other exception logs a generic message, and all of them are rethrown
	 * wrapped in a RuntimeException.
	 */
	@NotNull
	public <T> T execute(@NotNull CuratorRunnableWEx<T> runnable) {
		ProgressMonitorContext.checkCanceled();

		if (curator.getState() == CuratorFrameworkState.LATENT) {
			throw new IllegalArgumentException("The client was not started yet.");
		}

		if (curator.getState() == CuratorFrameworkState.STOPPED) {
			throw new IllegalArgumentException("The client was already closed.");
		}

		try {
			runnable.setCurator(curator);
			return runnable.runWEx();
		} catch (KeeperException.ConnectionLossException ex) {
			log.error(getConnectionError(), ex);
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			log.error(getConnectionError(), ex);
			throw new RuntimeException(ex);
		} catch (Exception ex) {
			log.error("The following error occured in the curator client: ", ex);
			throw new RuntimeException(ex);
		}
	}

	// shutdown listeners
	public <T> void addShutdownListener(@NotNull RunnableWEx<T> listener) {
		shutdownListeners.add(listener);
	}

	public <T> void removeShutdownListener(@NotNull RunnableWEx<T> listener) {
		shutdownListeners.remove(listener);
	}

	/**
	 * Produces daemon threads named prefix-0, prefix-1 and so on, so the scheduler thread does not
	 * keep the JVM alive.
	 */
	static class CuratorClientThreadFactory implements ThreadFactory {
		@NotNull
		private final AtomicLong threadCounter = new AtomicLong();
		@NotNull
		private final String prefix;

		public CuratorClientThreadFactory(@NotNull String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, String.format("%s-%d", prefix, threadCounter.getAndIncrement()));
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * Returns the live set rather than a copy, so changes made through it change what `close()`
	 * runs.
	 */
	public Set<RunnableWEx<?>> getShutdownListeners() {
		return shutdownListeners;
	}
}
