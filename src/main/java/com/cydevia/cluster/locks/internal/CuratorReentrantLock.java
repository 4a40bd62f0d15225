package com.cydevia.cluster.locks.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.core.util.locks.AbstractLock;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.subterra.base.location.ILocation;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of <code>Lock</code> based on Curator client.
 */
public class CuratorReentrantLock extends AbstractLock {

	
	@NotNull
	private final CuratorClient client;
	
	@NotNull
	private final InterProcessMutex lock;

	
	CuratorReentrantLock(@NotNull CuratorClient client, @NotNull InterProcessMutex lock) {
		this.client = client;
		this.lock = lock;
	}
	
	/**
	 * Builds an exclusive mutex whose identity is the path's location path, shared by every
	 * instance and node using that path.
	 */
	CuratorReentrantLock(@NotNull final CuratorClient client, 
			             @NotNull final ILocation path) {
		this.client = client;
		this.lock = client.execute(new CuratorRunnableWEx<InterProcessMutex>() {
			@Override
			public InterProcessMutex runWEx() throws Exception {
				return new InterProcessMutex(getCurator(), path.getLocationPath());
			}
		});
	}
	
	
	/**
	 * Acquires lock if it is not acquired by another thread, 
	 * if lock is already acquired by the current thread then
	 * it will be acquired one more time. Lock will not be 
	 * released while acquired at least one time. 
	 */
	@Override
	public void lock() {
		// The finally block ensures every began entry gets a matching ended entry, even when
		// acquiring fails.
		try {
			TxLogger.began("Cluster lock", "lock");
			client.execute(new CuratorRunnableWEx<Void>() {
				@Override
				public Void runWEx() throws Exception {					
					// Blocks with no timeout until acquired. InterProcessMutex is reentrant per
					// thread, so repeated calls from the owning thread add to a hold count.
					lock.acquire();
					return null; 
				};
			});
		} finally {
			TxLogger.ended("Cluster lock", "lock");
		}
	}
	
	/**
	 * Unlocks this lock. If this lock was acquired more than one time,
	 * then release counter will be decreased but lock will not be released 
	 * In order to release lock unlock method should be called as many times
	 * as there were lock method calls.
	 */
	@Override
	public void unlock() {
		// Each unlock must pair with an earlier lock on the same thread. The lock is freed only
		// when the hold count reaches zero.
		try {
			TxLogger.began("Cluster lock", "unlock");
			client.execute(new CuratorRunnableWEx<Void>() {
				@Override
				public Void runWEx() throws Exception {					
					lock.release();
					return null; 
				};
			});
		} finally {
			TxLogger.ended("Cluster lock", "unlock");
		}
	}

}
