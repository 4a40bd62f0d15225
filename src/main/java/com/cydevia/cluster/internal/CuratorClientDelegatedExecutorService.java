package com.cydevia.cluster.internal;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the client's tasks in order on one daemon thread; what a task throws is logged, so a
 * failing listener neither kills the thread nor stops the tasks after it.
 */
final class CuratorClientDelegatedExecutorService extends AbstractExecutorService {
	@NotNull
	private final Logger log;
	@NotNull
	private final ExecutorService delegate = Executors.newSingleThreadExecutor(
			new CuratorClient.CuratorClientThreadFactory("CuratorClientExecutorThread"));

	CuratorClientDelegatedExecutorService(@NotNull Logger log) {
		this.log = log;
	}

	@Override
	public void execute(@NotNull final Runnable command) {
		// Each command is wrapped so that anything it throws, Errors included, is logged and the
		// single thread goes on to the next queued task.
		delegate.execute(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} catch (Throwable t) {
					log.error("Curator client task failed", t);
				}
			}
		});
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}

	@NotNull
	@Override
	public List<Runnable> shutdownNow() {
		// The tasks returned are the logging wrappers made in execute, not the commands that were
		// passed in.
		return delegate.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}
}
